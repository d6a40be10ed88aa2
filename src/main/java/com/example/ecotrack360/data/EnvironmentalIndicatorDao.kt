/*
 * Stores environmental indicators through a local store, rewriting the whole list on each insert
 * and filtering it for a single user on read.
 */
package com.example.ecotrack360.data

import android.content.Context

class EnvironmentalIndicatorDao(context: Context) {
    private val store = EcoLocalStore(context)

    fun insert(indicator: EnvironmentalIndicatorEntity): Long {
        val id = if (indicator.id == 0L) nextId(store.indicators().map { it.id }) else indicator.id
        // Dropping any old entry with this id first turns insert into an upsert instead of a
        // duplicate.
        val list = store.indicators().filterNot { it.id == id } + indicator.copy(id = id)
        store.saveIndicators(list)
        return id
    }

    // Demo entries are left out of a user's indicators.
    fun byUser(userId: Long): List<EnvironmentalIndicatorEntity> = store.indicators()
        .filter { it.userId == userId && it.source != "DEMO" }
        .sortedBy { it.date }
}
