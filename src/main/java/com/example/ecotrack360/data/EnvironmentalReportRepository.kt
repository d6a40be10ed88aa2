/*
 * Wraps EnvironmentalReportDao, built from the given Context; writes go through runCatching and
 * return Result values, while reads and counts pass the DAO's results straight through.
 */
package com.example.ecotrack360.data

import android.content.Context

class EnvironmentalReportRepository(context: Context) {
    private val dao = EnvironmentalReportDao(context)

    /**
     * An exception thrown by insert becomes a failed Result instead of reaching the caller.
     */
    fun save(report: EnvironmentalReportEntity) = runCatching { dao.insert(report) }
    fun update(report: EnvironmentalReportEntity) = runCatching { dao.update(report) }
    fun delete(report: EnvironmentalReportEntity): Result<Unit> = runCatching { dao.delete(report) }
    /**
     * Reads are not wrapped, so any DAO exception propagates to the caller.
     */
    fun byId(id: Long) = dao.getById(id)
    fun byUser(userId: Long) = dao.getReportsByUser(userId)
    fun latest(userId: Long, limit: Int) = dao.getLatestReports(userId, limit)
    fun search(userId: Long, query: String) = dao.searchReports(userId, query)
    fun count(userId: Long) = dao.countReports(userId)
    fun countByStatus(userId: Long, status: String) = dao.countByStatus(userId, status)
}
