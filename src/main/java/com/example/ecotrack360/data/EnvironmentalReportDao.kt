/*
 * Keeps environmental reports in a local store, where each write reads the full list, replaces or
 * removes one entry by id and saves it all back. Every per-user query starts from
 * getReportsByUser, so its demo filter and newest-first order carry into status, type, latest,
 * search and count results.
 */
package com.example.ecotrack360.data

import android.content.Context

class EnvironmentalReportDao(context: Context) {
    private val store = EcoLocalStore(context)

    fun insert(report: EnvironmentalReportEntity): Long {
        val id = if (report.id == 0L) nextId(store.reports().map { it.id }) else report.id
        // A createdAt of 0 is stamped with now on first save, while updatedAt is refreshed on
        // every insert or update.
        val now = System.currentTimeMillis()
        val safeReport = report.copy(
            id = id,
            createdAt = if (report.createdAt == 0L) now else report.createdAt,
            updatedAt = now
        )
        store.saveReports(store.reports().filterNot { it.id == id } + safeReport)
        return id
    }

    /**
     * Update is the same upsert as insert, so passing an id of 0 here creates a new report.
     */
    fun update(report: EnvironmentalReportEntity): Long = insert(report)

    fun delete(report: EnvironmentalReportEntity) {
        store.saveReports(store.reports().filterNot { it.id == report.id })
    }

    fun getById(id: Long): EnvironmentalReportEntity? = store.reports().firstOrNull { it.id == id }

    // Demo entries are left out of a user's reports; newest first.
    fun getReportsByUser(userId: Long): List<EnvironmentalReportEntity> =
        store.reports().filter { it.userId == userId && it.source != "DEMO" }.sortedByDescending { it.date }

    fun getReportsByStatus(userId: Long, status: String): List<EnvironmentalReportEntity> =
        getReportsByUser(userId).filter { it.status == status }

    fun getReportsByType(userId: Long, type: String): List<EnvironmentalReportEntity> =
        getReportsByUser(userId).filter { it.reportType == type }

    /**
     * Taking from the newest-first list yields the most recent reports, e.g. limit 3 over 10
     * reports gives the three latest.
     */
    fun getLatestReports(userId: Long, limit: Int): List<EnvironmentalReportEntity> =
        getReportsByUser(userId).take(limit)

    fun searchReports(userId: Long, query: String): List<EnvironmentalReportEntity> {
        // Matching ignores case and surrounding spaces; a blank query returns all of the user's
        // reports, otherwise a report matches when any text field or display label contains it.
        val clean = query.trim().lowercase()
        if (clean.isEmpty()) return getReportsByUser(userId)
        return getReportsByUser(userId).filter { report ->
            listOf(
                report.title,
                report.description,
                report.address.orEmpty(),
                EcoOptions.reportTypeLabel(report.reportType),
                EcoOptions.statusLabel(report.status),
                EcoOptions.priorityLabel(report.priority)
            ).any { text -> text.lowercase().contains(clean) }
        }
    }

    fun countReports(userId: Long): Int = getReportsByUser(userId).size

    fun countByStatus(userId: Long, status: String): Int = getReportsByStatus(userId, status).size
}
