/*
 * Keeps evidence records in EcoLocalStore by reading the whole list, changing it and saving it
 * back.
 */
package com.example.ecotrack360.data

import android.content.Context

class EnvironmentalEvidenceDao(context: Context) {
    private val store = EcoLocalStore(context)

    fun insert(evidence: EnvironmentalEvidenceEntity): Long {
        // An id of 0 marks a new record, which gets a fresh id; any other id replaces the stored
        // record with that id.
        val id = if (evidence.id == 0L) nextId(store.evidences().map { it.id }) else evidence.id
        val current = store.evidences().filterNot { it.id == id }
        store.saveEvidences(current + evidence.copy(id = id))
        return id
    }

    fun delete(evidence: EnvironmentalEvidenceEntity) {
        store.saveEvidences(store.evidences().filterNot { it.id == evidence.id })
    }

    fun byUser(userId: Long): List<EnvironmentalEvidenceEntity> {
        return store.evidences()
            .filter { it.userId == userId && !it.filePath.startsWith("DEMO") }
            .sortedByDescending { it.date }
    }

    fun byReport(reportId: Long): List<EnvironmentalEvidenceEntity> {
        return store.evidences().filter { it.reportId == reportId && !it.filePath.startsWith("DEMO") }.sortedByDescending { it.date }
    }
}
