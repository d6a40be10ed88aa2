/*
 * Holds one evidence item for a user, optionally tied to a report, with its file location and
 * timestamps.
 */
package com.example.ecotrack360.data

data class EnvironmentalEvidenceEntity(
    val id: Long,
    val userId: Long,
    val reportId: Long?,
    val title: String,
    val description: String?,
    val evidenceType: String,
    val filePath: String,
    val mimeType: String?,
    val date: Long,
    val createdAt: Long,
)
