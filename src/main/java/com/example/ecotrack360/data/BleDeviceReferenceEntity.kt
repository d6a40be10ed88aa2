/*
 * Plain record of one device entry for a user, converted to and from JSON in EcoJson.
 */
package com.example.ecotrack360.data

data class BleDeviceReferenceEntity(
    val id: Long,
    val userId: Long,
    val name: String,
    val address: String,
    val rssi: Int,
    val source: String,
    val createdAt: Long
)
