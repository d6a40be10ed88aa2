/*
 * Keeps per-user device references in EcoLocalStore, rewriting the whole stored list on each
 * insert.
 */
package com.example.ecotrack360.data

import android.content.Context

class BleDeviceDao(context: Context) {
    private val store = EcoLocalStore(context)

    // Replaces any stored device with the same user and address
    fun insert(device: BleDeviceReferenceEntity): Long {
        // An id of 0 means the entry is new, and nextId chooses one from all stored ids, including
        // the id of an entry that is about to be replaced.
        val id = if (device.id == 0L) nextId(store.bleDevices().map { it.id }) else device.id
        val items = store.bleDevices().filterNot { it.userId == device.userId && it.address == device.address }
        store.saveBleDevices(items + device.copy(id = id))
        return id
    }

    fun byUser(userId: Long): List<BleDeviceReferenceEntity> {
        // Entries whose source is DEMO are hidden, and the newest come first.
        return store.bleDevices().filter { it.userId == userId && it.source != "DEMO" }.sortedByDescending { it.createdAt }
    }
}
