/*
 * Stores one user account as an immutable record, with separate password hash and salt strings
 * beside the profile fields.
 */
package com.example.ecotrack360.data

data class UserEntity(
    val id: Long,
    val fullName: String,
    val email: String,
    val passwordHash: String,
    val passwordSalt: String,
    val community: String,
    val role: String,
    val phone: String?,
    val createdAt: Long,
    val updatedAt: Long
)
