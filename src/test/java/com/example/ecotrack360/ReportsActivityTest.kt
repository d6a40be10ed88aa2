/*
 * Tests the report form and the report history screen against what the repository stores. The form
 * must reject a missing title and save spinner choices and defaults. Editing must keep the id and
 * creation time, and the location button must ask for permission before filling coordinates. The
 * history test covers the search text, the status filter, the status change button and deletion
 * behind a confirmation dialog. The list is reread only after pause and resume, so the tests cycle
 * the controller before checking it.
 */
package com.example.ecotrack360

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalReportRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsActivityTest {
    /**
     * A getter, so each use builds a new repository over the stored data.
     */
    private val reports get() = EnvironmentalReportRepository(app)

    @Test
    fun createThenEditAReportThroughTheForm() {
        val user = signUp()
        // The controller is kept, not just the activity, so the list can be paused and resumed
        // later to reload.
        val list = launch<ReportsActivity>()
        list.get().tap("Nuevo reporte ambiental")
        val form = launch<AddEditEnvironmentalReportActivity>(shadowOf(list.get()).nextStartedActivity).get()
        form.field("Descripcion").setText("Bolsas junto a la banca")
        form.tap("Guardar")
        assertEquals("Titulo y descripcion son obligatorios.", latestToast())
        assertTrue(reports.byUser(user.id).isEmpty())

        form.field("Titulo").setText("Basura en el parque")
        // Spinner 0 is the type and spinner 2 the priority, each set by index into its EcoOptions
        // list. Spinner 1, the status, is left at its default.
        form.spinners()[0].setSelection(EcoOptions.reportTypes.indexOf("FUGA_AGUA"))
        form.spinners()[2].setSelection(EcoOptions.priorities.indexOf("ALTA"))
        // A latitude that is not a number does not block saving: it is stored as null, while the
        // valid longitude is kept.
        form.field("Latitud").setText("norte")
        form.field("Longitud").setText("-99.1")
        form.field("Referencia").setText("Parque central")
        form.tap("Guardar")
        assertTrue(form.isFinishing)
        val saved = reports.byUser(user.id).single()
        // A new report starts as PENDIENTE from MANUAL source, and the Referencia field becomes
        // the address.
        assertEquals(listOf("FUGA_AGUA", "PENDIENTE", "ALTA", "MANUAL", "Parque central"), listOf(saved.reportType, saved.status, saved.priority, saved.source, saved.address))
        assertNull(saved.latitude)
        assertEquals(-99.1, saved.longitude!!, 0.0)
        assertTrue(saved.createdAt > 0L)
        list.pause().resume()
        assertTrue(list.get().texts().contains("Basura en el parque"))

        list.get().tap("Editar")
        val edit = launch<AddEditEnvironmentalReportActivity>(shadowOf(list.get()).nextStartedActivity).get()
        assertEquals("Basura en el parque", edit.field("Titulo").text.toString())
        // The spinners show labels such as "Fuga de agua" and "Alta", not the stored codes.
        assertEquals("Fuga de agua", edit.spinners()[0].selectedItem)
        assertEquals("Alta", edit.spinners()[2].selectedItem)
        edit.field("Titulo").setText("Fuga en el parque")
        edit.spinners()[1].setSelection(EcoOptions.statuses.indexOf("RESUELTO"))
        edit.tap("Guardar")
        val updated = reports.byUser(user.id).single()
        // Editing updates the same row: id and createdAt are unchanged.
        assertEquals(listOf(saved.id, "Fuga en el parque", "RESUELTO", saved.createdAt), listOf(updated.id, updated.title, updated.status, updated.createdAt))
        list.pause().resume()
        assertTrue(list.get().texts().contains("Fuga en el parque"))
    }

    @Test
    fun locationButtonFillsTheLastKnownCoordinates() {
        signUp()
        val form = launch<AddEditEnvironmentalReportActivity>().get()
        form.tap("Usar mi ubicacion actual")
        // Without permission, the first tap only requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        form.tap("Usar mi ubicacion actual")
        assertEquals("No hay ubicacion disponible. Activa GPS o ubicacion por red.", latestToast())
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 19.43; longitude = -99.13 })
        form.tap("Usar mi ubicacion actual")
        assertEquals(listOf("19.43", "-99.13"), listOf(form.field("Latitud").text.toString(), form.field("Longitud").text.toString()))
    }

    @Test
    fun historySearchesFiltersCyclesStatusAndDeletes() {
        val user = signUp()
        saveReport(user, "Bolsas", date = 1_000L)
        saveReport(user, "Tuberia rota", type = "FUGA_AGUA", status = "EN_REVISION", date = 2_000L)
        val list = launch<ReportsActivity>().get()
        // Neither the title nor the seeded description of Tuberia rota contains this text. Only
        // its type FUGA_AGUA, shown as "Fuga de agua", does, so the search must match the type
        // label too.
        list.field("Buscar por titulo o descripcion").setText("fuga de agua")
        list.tap("Aplicar filtros")
        assertTrue(list.texts().contains("Tuberia rota"))
        assertFalse(list.texts().contains("Bolsas"))

        list.field("Buscar por titulo o descripcion").setText("")
        // Position 0 of the status filter means no filter, as the later reset to 0 shows. Each
        // status therefore sits one past its index in EcoOptions.statuses.
        list.spinners()[1].setSelection(1 + EcoOptions.statuses.indexOf("PENDIENTE"))
        list.tap("Aplicar filtros")
        // Keeping only the header and the two titles checks both the count and that Tuberia rota
        // is left out.
        assertEquals(listOf("Resultados (1)", "Bolsas"), list.texts().filter { it.startsWith("Resultados") || it == "Bolsas" || it == "Tuberia rota" })

        // Moves Bolsas from PENDIENTE to the next status, EN_REVISION. Because the Pendiente
        // filter still applies, the list then shows its empty message.
        list.tap("Cambiar estado")
        assertEquals("Estado actualizado a En revision.", latestToast())
        assertEquals("EN_REVISION", reports.byUser(user.id).first { it.title == "Bolsas" }.status)
        assertTrue(list.texts().contains("Aun no tienes reportes ambientales con estos filtros."))

        list.spinners()[1].setSelection(0)
        list.tap("Aplicar filtros")
        // The first Eliminar belongs to Tuberia rota, the newer report (2000 against 1000).
        // Nothing is deleted until the dialog is confirmed.
        list.tap("Eliminar")
        assertEquals(2, reports.count(user.id))
        confirmDialog()
        assertEquals(listOf("Bolsas"), reports.byUser(user.id).map { it.title })
    }
}
