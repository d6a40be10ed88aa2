/*
 * Lists the signed-in user's environmental reports with a search box and three filter spinners,
 * and lets each report be edited, moved to its next status or deleted. Four private fields hold
 * the current query and filter codes. render reads them, asks the repository for the user's
 * matches, filters in memory and rebuilds the whole content view. Applying filters, changing a
 * status and deleting all change state and call render again. onResume re-renders, so changes made
 * in AddEditEnvironmentalReportActivity show up on return.
 */
package com.example.ecotrack360

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalReportEntity
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.confirm
import com.example.ecotrack360.util.dateTime
import com.example.ecotrack360.util.emptyState
import com.example.ecotrack360.util.input
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.spinner
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast

class ReportsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, and onResume checks isInitialized before rendering.
     */
    private lateinit var reports: EnvironmentalReportRepository
    private var query = ""
    private var typeFilter = "TODOS"
    private var statusFilter = "TODOS"
    private var priorityFilter = "TODOS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reports = EnvironmentalReportRepository(this)
        render()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first display renders twice. The guard
        // keeps render from using reports before it is set.
        if (::reports.isInitialized) render()
    }

    private fun render() {
        // With no signed-in user the screen closes instead of rendering.
        val user = UserRepository(this).currentUser()
        if (user == null) {
            finish()
            return
        }
        val items = reports.search(user.id, query).filter {
            (typeFilter == "TODOS" || it.reportType == typeFilter) &&
                (statusFilter == "TODOS" || it.status == statusFilter) &&
                (priorityFilter == "TODOS" || it.priority == priorityFilter)
        }
        setContentView(screen {
            add(title("Reportes ambientales"))
            add(subtitle("Busca, filtra, edita y cambia el estado de tus reportes ciudadanos."))
            add(card {
                add(sectionTitle("Filtros"))
                val search = input("Buscar por titulo o descripcion", query)
                val type = spinner(listOf("TODOS") + EcoOptions.reportTypeNames, if (typeFilter == "TODOS") "TODOS" else EcoOptions.reportTypeLabel(typeFilter))
                val status = spinner(listOf("TODOS") + EcoOptions.statusNames, if (statusFilter == "TODOS") "TODOS" else EcoOptions.statusLabel(statusFilter))
                val priority = spinner(listOf("TODOS") + EcoOptions.priorityNames, if (priorityFilter == "TODOS") "TODOS" else EcoOptions.priorityLabel(priorityFilter))
                add(search)
                add(type)
                add(status)
                add(priority)
                // Reads all four widgets together, maps the chosen labels back to codes and
                // re-renders. Changes to the widgets take effect only when this is pressed.
                add(button("Aplicar filtros") {
                    query = search.text.toString()
                    typeFilter = type.selectedItem.toString().let { if (it == "TODOS") it else EcoOptions.reportTypeCode(it) }
                    statusFilter = status.selectedItem.toString().let { if (it == "TODOS") it else EcoOptions.statusCode(it) }
                    priorityFilter = priority.selectedItem.toString().let { if (it == "TODOS") it else EcoOptions.priorityCode(it) }
                    render()
                })
            })
            add(button("Nuevo reporte ambiental") { startActivity(Intent(this@ReportsActivity, AddEditEnvironmentalReportActivity::class.java)) })
            // The same message appears whether the user has no reports at all or the filters
            // exclude all of them.
            if (items.isEmpty()) add(emptyState("Aun no tienes reportes ambientales con estos filtros."))
            else {
                add(sectionTitle("Resultados (${items.size})"))
                items.forEach { report ->
                    reportCard(this, report)
                }
            }
        })
    }

    /**
     * Appends one report's card to parent, which is the screen layout render is building.
     */
    private fun reportCard(parent: LinearLayout, report: EnvironmentalReportEntity) {
        parent.add(card {
            add(sectionTitle(report.title))
            add(subtitle("${EcoOptions.reportTypeLabel(report.reportType)} | ${EcoOptions.statusLabel(report.status)} | ${EcoOptions.priorityLabel(report.priority)}"))
            add(subtitle(report.description))
            add(subtitle("Fecha: ${report.date.dateTime()}"))
            // Coordinates print with five decimals only when both are present. A report with just
            // one of them shows as having no coordinates.
            val location = if (report.latitude != null && report.longitude != null) {
                "Ubicacion: ${"%.5f".format(report.latitude)}, ${"%.5f".format(report.longitude)}"
            } else {
                "Ubicacion: sin coordenadas"
            }
            add(subtitle(location))
            // The reference line is left out when address is null.
            report.address?.let { add(subtitle("Referencia: $it")) }
            // Passes this report's id as reportId, while the button in render starts the same
            // activity without that extra.
            add(button("Editar") { startActivity(Intent(this@ReportsActivity, AddEditEnvironmentalReportActivity::class.java).putExtra("reportId", report.id)) })
            // The next status comes from the status this card was built with. Any value other than
            // PENDIENTE or EN_REVISION, including an unexpected one, goes to PENDIENTE.
            add(button("Cambiar estado") {
                // Cycles PENDIENTE -> EN_REVISION -> RESUELTO -> PENDIENTE
                val next = when (report.status) {
                    "PENDIENTE" -> "EN_REVISION"
                    "EN_REVISION" -> "RESUELTO"
                    else -> "PENDIENTE"
                }
                // Saves a copy with the new status and the current time as updatedAt. Only on
                // success does it toast and re-render, and on failure nothing happens here.
                reports.update(report.copy(status = next, updatedAt = System.currentTimeMillis())).onSuccess {
                    toast("Estado actualizado a ${EcoOptions.statusLabel(next)}.")
                    render()
                }
            })
            add(button("Eliminar") {
                // The delete runs only after the user confirms the dialog, and the toast and
                // re-render follow the delete call directly.
                confirm("Eliminar reporte", "Esta accion no se puede deshacer.") {
                    reports.delete(report)
                    toast("Reporte eliminado.")
                    render()
                }
            })
        })
    }
}
