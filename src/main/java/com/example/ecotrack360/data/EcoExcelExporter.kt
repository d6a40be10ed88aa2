package com.example.ecotrack360.data

import android.content.Context
import android.os.Environment
import com.example.ecotrack360.util.dateTime
import org.dhatim.fastexcel.Workbook
import java.io.File

/** Writes the user's reports and evidence into an .xlsx file under Downloads/EcoTrack. */
class EcoExcelExporter(private val context: Context) {
    fun export(user: UserEntity): Result<File> = runCatching {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "EcoTrack").apply { if (!exists()) mkdirs() }
        val file = File(dir, "ecotrack_reporte_${System.currentTimeMillis()}.xlsx")
        val reports = EnvironmentalReportDao(context).getReportsByUser(user.id).map {
            listOf(
                it.title,
                EcoOptions.reportTypeLabel(it.reportType),
                EcoOptions.statusLabel(it.status),
                EcoOptions.priorityLabel(it.priority),
                dateTime(it.date),
                it.latitude,
                it.longitude,
                it.address,
                EcoOptions.sourceLabel(it.source)
            )
        }
        val evidences = EnvironmentalEvidenceDao(context).byUser(user.id).map {
            listOf(it.title, it.evidenceType, it.filePath, dateTime(it.date))
        }
        file.outputStream().use { output ->
            val workbook = Workbook(output, "EcoTrack 360", "1.0")
            writeSheet(workbook, "Reportes", listOf("Titulo", "Tipo", "Estado", "Prioridad", "Fecha", "Latitud", "Longitud", "Referencia", "Origen"), reports)
            writeSheet(workbook, "Evidencias", listOf("Titulo", "Tipo", "Archivo", "Fecha"), evidences)
            workbook.finish()
        }
        file
    }

    private fun writeSheet(workbook: Workbook, name: String, header: List<String>, rows: List<List<Any?>>) {
        val sheet = workbook.newWorksheet(name)
        (listOf(header) + rows).forEachIndexed { row, values ->
            // Coordinates are written as numbers; a null value (no coordinates or reference)
            // leaves its cell empty.
            values.forEachIndexed { column, value ->
                when (value) {
                    is Double -> sheet.value(row, column, value)
                    null -> Unit
                    else -> sheet.value(row, column, value.toString())
                }
            }
        }
    }
}
