/*
 * Holds the fixed codes for report types, statuses, priorities and roles, and translates between
 * each code and its display label. A label lookup falls back to the code itself when the code is
 * unknown. A code lookup accepts either a label or a code and returns the input unchanged when
 * nothing matches.
 */
package com.example.ecotrack360.data

object EcoOptions {
    val reportTypes = listOf("BASURA", "FUGA_AGUA", "CONTAMINACION", "ARBOL_DANADO", "ANIMAL_RIESGO", "LUMINARIA_APAGADA", "DRENAJE_TAPADO", "QUEMA_BASURA", "RUIDO_EXCESIVO", "ZONA_OSCURA", "OTRO")
    val statuses = listOf("PENDIENTE", "EN_REVISION", "RESUELTO")
    val priorities = listOf("BAJA", "MEDIA", "ALTA", "URGENTE")
    val roles = listOf("Ciudadano", "Voluntario", "Supervisor", "Administrador")

    /**
     * These getters rebuild the label list on every access, in the same order as the code lists,
     * so each position in one list matches the same position in the other.
     */
    val reportTypeNames: List<String> get() = reportTypes.map(::reportTypeLabel)
    val statusNames: List<String> get() = statuses.map(::statusLabel)
    val priorityNames: List<String> get() = priorities.map(::priorityLabel)

    /**
     * linkedMapOf keeps insertion order, so firstKeyFor checks entries in the order they are
     * declared here.
     */
    private val reportTypeLabels = linkedMapOf(
        "BASURA" to "Basura acumulada",
        "FUGA_AGUA" to "Fuga de agua",
        "CONTAMINACION" to "Contaminacion",
        "ARBOL_DANADO" to "Arbol danado",
        "ANIMAL_RIESGO" to "Animal en riesgo",
        "LUMINARIA_APAGADA" to "Luminaria apagada",
        "DRENAJE_TAPADO" to "Drenaje tapado",
        "QUEMA_BASURA" to "Quema de basura",
        "RUIDO_EXCESIVO" to "Ruido excesivo",
        "ZONA_OSCURA" to "Zona oscura",
        "OTRO" to "Otro",
    )
    private val statusLabels = linkedMapOf(
        "PENDIENTE" to "Pendiente",
        "EN_REVISION" to "En revision",
        "RESUELTO" to "Resuelto",
    )
    private val priorityLabels = linkedMapOf(
        "BAJA" to "Baja",
        "MEDIA" to "Media",
        "ALTA" to "Alta",
        "URGENTE" to "Urgente",
    )
    private val sourceLabels = linkedMapOf(
        "MANUAL" to "Manual",
        "SENSOR" to "Sensor",
        "BLE" to "BLE",
    )

    fun reportTypeLabel(code: String): String = reportTypeLabels[code] ?: code
    fun statusLabel(code: String): String = statusLabels[code] ?: code
    fun priorityLabel(code: String): String = priorityLabels[code] ?: code
    fun sourceLabel(code: String): String = sourceLabels[code] ?: code

    fun reportTypeCode(labelOrCode: String): String = reportTypeLabels.firstKeyFor(labelOrCode)
    fun statusCode(labelOrCode: String): String = statusLabels.firstKeyFor(labelOrCode)
    fun priorityCode(labelOrCode: String): String = priorityLabels.firstKeyFor(labelOrCode)

    /**
     * Trims the input and compares it, ignoring case, with every entry's code and label. For
     * example, " fuga de agua " becomes "FUGA_AGUA", while "xyz" has no match and comes back as
     * "xyz".
     */
    private fun Map<String, String>.firstKeyFor(labelOrCode: String): String {
        val clean = labelOrCode.trim()
        return entries.firstOrNull { it.key.equals(clean, ignoreCase = true) || it.value.equals(clean, ignoreCase = true) }?.key ?: clean
    }
}
