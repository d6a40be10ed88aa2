/*
 * Keeps the app's entity lists and the signed-in user id in one private SharedPreferences file.
 * Each list is stored as one JSON array string under its own key. The read functions parse the
 * whole array through a per-entity mapper. The save functions overwrite the whole array, so
 * changing one item means reading the list, editing it and saving it back.
 */
package com.example.ecotrack360.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EcoLocalStore(context: Context) {
    /**
     * Using the application context means the store never holds on to a passed-in Activity or
     * other short-lived context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("ecotrack360_store", Context.MODE_PRIVATE)

    fun users(): List<UserEntity> = readArray(KEY_USERS) { it.toUserEntity() }
    fun reports(): List<EnvironmentalReportEntity> = readArray(KEY_REPORTS) { it.toEnvironmentalReportEntity() }
    fun evidences(): List<EnvironmentalEvidenceEntity> = readArray(KEY_EVIDENCES) { it.toEnvironmentalEvidenceEntity() }
    fun indicators(): List<EnvironmentalIndicatorEntity> = readArray(KEY_INDICATORS) { it.toEnvironmentalIndicatorEntity() }
    fun bleDevices(): List<BleDeviceReferenceEntity> = readArray(KEY_BLE) { it.toBleDeviceReferenceEntity() }

    /**
     * Each save replaces everything under its key. apply() writes to disk asynchronously, but
     * later reads through these same preferences see the new value at once.
     */
    fun saveUsers(items: List<UserEntity>) = writeArray(KEY_USERS, items.map { it.toJson() })
    @Throws(JSONException::class)
    fun saveReports(items: List<EnvironmentalReportEntity>) = writeArray(KEY_REPORTS, items.map { it.toJson() })
    fun saveEvidences(items: List<EnvironmentalEvidenceEntity>) = writeArray(KEY_EVIDENCES, items.map { it.toJson() })
    @Throws(JSONException::class)
    fun saveIndicators(items: List<EnvironmentalIndicatorEntity>) = writeArray(KEY_INDICATORS, items.map { it.toJson() })
    fun saveBleDevices(items: List<BleDeviceReferenceEntity>) = writeArray(KEY_BLE, items.map { it.toJson() })

    /**
     * Returns 0 when no user has been set or after clearSession, so 0 means there is no session.
     */
    fun currentUserId(): Long = prefs.getLong(KEY_CURRENT_USER, 0L)
    fun setCurrentUserId(userId: Long) = prefs.edit().putLong(KEY_CURRENT_USER, userId).apply()
    fun clearSession() = prefs.edit().remove(KEY_CURRENT_USER).apply()

    /**
     * A missing key reads as "[]" and gives an empty list. Malformed JSON, or an element that is
     * not an object, makes JSONArray or getJSONObject throw JSONException rather than skip the bad
     * entry.
     */
    private fun <T> readArray(key: String, mapper: (JSONObject) -> T): List<T> {
        val array = JSONArray(prefs.getString(key, "[]") ?: "[]")
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                add(mapper(array.getJSONObject(index)))
            }
        }
    }

    private fun writeArray(key: String, items: List<JSONObject>) {
        prefs.edit().putString(key, jsonArrayOf(items).toString()).apply()
    }

    companion object {
        private const val KEY_USERS = "users"
        private const val KEY_REPORTS = "reports"
        private const val KEY_EVIDENCES = "evidences"
        private const val KEY_INDICATORS = "indicators"
        private const val KEY_BLE = "ble"
        private const val KEY_CURRENT_USER = "current_user_id"
    }
}

// Next free id after the largest one, never below 1.
fun nextId(ids: List<Long>): Long = maxOf(1L, (ids.maxOrNull() ?: 0L) + 1L)
