/*
 * One user's environmental reading; measurement fields are nullable, and an id of 0 makes the DAO
 * assign one.
 */
package com.example.ecotrack360.data

data class EnvironmentalIndicatorEntity(
    val id: Long,
    val userId: Long,
    val date: Long,
    val airQualityIndex: Int?,
    val noiseLevel: Double?,
    val lightLevel: Double?,
    val temperature: Double?,
    val humidity: Double?,
    val reportCount: Int?,
    val source: String,
    val notes: String?
)
