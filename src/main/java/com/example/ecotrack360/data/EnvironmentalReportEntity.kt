/*
 * Holds one environmental report as an immutable data record: its owner's user id, text fields,
 * optional location, light and motion readings, and three Long time fields.
 */
package com.example.ecotrack360.data

data class EnvironmentalReportEntity(
    val id: Long,
    val userId: Long,
    val title: String,
    val description: String,
    val reportType: String,
    val status: String,
    val latitude: Double?,
    val longitude: Double?,
    val address: String?,
    val priority: String,
    val lightLevel: Double?,
    val motionDetected: Boolean,
    val source: String,
    val date: Long,
    val createdAt: Long,
    val updatedAt: Long
)
