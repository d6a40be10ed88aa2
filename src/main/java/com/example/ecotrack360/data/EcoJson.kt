/*
 * Maps each data entity to a JSONObject and back, with one key per field. Each toJson function has
 * a matching reader, and both must use the same key strings, or values quietly come back as
 * defaults. Readers use the org.json opt getters, so a missing key yields 0, false or an empty
 * string instead of throwing. Nullable fields go through isNull checks, which turn an absent key
 * and a JSON null alike into Kotlin null.
 */
package com.example.ecotrack360.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true for both a missing key and an explicit JSON null, so either reads back as null.
 * Any other value is coerced by optString, so the number 42 becomes "42".
 */
fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name)
/**
 * Follows the same null rule, but a present value that cannot be read as a number gives NaN from
 * optDouble, not null.
 */
fun JSONObject.optNullableDouble(name: String): Double? = if (isNull(name)) null else optDouble(name)

/**
 * Collects the JSONObjects into a JSONArray in list order.
 */
fun jsonArrayOf(values: List<JSONObject>): JSONArray {
    val array = JSONArray()
    values.forEach { array.put(it) }
    return array
}

/**
 * Key names here must match toUserEntity. With org.json, a null phone removes the key instead of
 * storing JSON null, and the reader's isNull check still maps that back to null.
 */
fun UserEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("fullName", fullName)
    .put("email", email)
    .put("passwordHash", passwordHash)
    .put("passwordSalt", passwordSalt)
    .put("community", community)
    .put("role", role)
    .put("phone", phone)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)

/**
 * Missing keys fall back to 0 for id and timestamps and to an empty string for text, so an
 * incomplete object still builds an entity.
 */
fun JSONObject.toUserEntity(): UserEntity = UserEntity(
    id = optLong("id"),
    fullName = optString("fullName"),
    email = optString("email"),
    passwordHash = optString("passwordHash"),
    passwordSalt = optString("passwordSalt"),
    community = optString("community"),
    role = optString("role"),
    phone = optNullableString("phone"),
    createdAt = optLong("createdAt"),
    updatedAt = optLong("updatedAt")
)

fun EnvironmentalReportEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("userId", userId)
    .put("title", title)
    .put("description", description)
    .put("reportType", reportType)
    .put("status", status)
    .put("latitude", latitude)
    .put("longitude", longitude)
    .put("address", address)
    .put("priority", priority)
    .put("lightLevel", lightLevel)
    .put("motionDetected", motionDetected)
    .put("source", source)
    .put("date", date)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)

/**
 * Coordinates, address and lightLevel read as null when absent, while motionDetected defaults to
 * false and date to 0.
 */
fun JSONObject.toEnvironmentalReportEntity(): EnvironmentalReportEntity = EnvironmentalReportEntity(
    id = optLong("id"),
    userId = optLong("userId"),
    title = optString("title"),
    description = optString("description"),
    reportType = optString("reportType"),
    status = optString("status"),
    latitude = optNullableDouble("latitude"),
    longitude = optNullableDouble("longitude"),
    address = optNullableString("address"),
    priority = optString("priority"),
    lightLevel = optNullableDouble("lightLevel"),
    motionDetected = optBoolean("motionDetected"),
    source = optString("source"),
    date = optLong("date"),
    createdAt = optLong("createdAt"),
    updatedAt = optLong("updatedAt")
)

fun EnvironmentalEvidenceEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("userId", userId)
    .put("reportId", reportId)
    .put("title", title)
    .put("description", description)
    .put("evidenceType", evidenceType)
    .put("filePath", filePath)
    .put("mimeType", mimeType)
    .put("date", date)
    .put("createdAt", createdAt)

/**
 * reportId needs an explicit isNull check because optLong would turn a missing link into 0 instead
 * of null.
 */
fun JSONObject.toEnvironmentalEvidenceEntity(): EnvironmentalEvidenceEntity = EnvironmentalEvidenceEntity(
    id = optLong("id"),
    userId = optLong("userId"),
    reportId = if (isNull("reportId")) null else optLong("reportId"),
    title = optString("title"),
    description = optNullableString("description"),
    evidenceType = optString("evidenceType"),
    filePath = optString("filePath"),
    mimeType = optNullableString("mimeType"),
    date = optLong("date"),
    createdAt = optLong("createdAt")
)

fun EnvironmentalIndicatorEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("userId", userId)
    .put("date", date)
    .put("airQualityIndex", airQualityIndex)
    .put("noiseLevel", noiseLevel)
    .put("lightLevel", lightLevel)
    .put("temperature", temperature)
    .put("humidity", humidity)
    .put("reportCount", reportCount)
    .put("source", source)
    .put("notes", notes)

/**
 * The two Int fields repeat the isNull pattern inline, since optInt alone returns 0 for a missing
 * value, which cannot be told apart from a real zero reading.
 */
fun JSONObject.toEnvironmentalIndicatorEntity(): EnvironmentalIndicatorEntity = EnvironmentalIndicatorEntity(
    id = optLong("id"),
    userId = optLong("userId"),
    date = optLong("date"),
    airQualityIndex = if (isNull("airQualityIndex")) null else optInt("airQualityIndex"),
    noiseLevel = optNullableDouble("noiseLevel"),
    lightLevel = optNullableDouble("lightLevel"),
    temperature = optNullableDouble("temperature"),
    humidity = optNullableDouble("humidity"),
    reportCount = if (isNull("reportCount")) null else optInt("reportCount"),
    source = optString("source"),
    notes = optNullableString("notes")
)

fun BleDeviceReferenceEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("userId", userId)
    .put("name", name)
    .put("address", address)
    .put("rssi", rssi)
    .put("source", source)
    .put("createdAt", createdAt)

/**
 * rssi defaults to 0 when missing, and a missing id reads as 0, which BleDeviceDao.insert treats
 * as a request for a new id.
 */
fun JSONObject.toBleDeviceReferenceEntity(): BleDeviceReferenceEntity = BleDeviceReferenceEntity(
    id = optLong("id"),
    userId = optLong("userId"),
    name = optString("name"),
    address = optString("address"),
    rssi = optInt("rssi"),
    source = optString("source"),
    createdAt = optLong("createdAt")
)
