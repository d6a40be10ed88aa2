package com.example.ecotrack360

import com.example.ecotrack360.data.BleDeviceDao
import com.example.ecotrack360.data.BleDeviceReferenceEntity
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalEvidenceEntity
import com.example.ecotrack360.data.EnvironmentalReportDao
import com.example.ecotrack360.data.EnvironmentalReportEntity
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.data.toEnvironmentalEvidenceEntity
import com.example.ecotrack360.data.toEnvironmentalReportEntity
import com.example.ecotrack360.data.toJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun usersAreSaltedMatchedByEmailAndUnique() {
        val users = UserRepository(app)
        val ana = signUp()
        val luis = users.register("Luis", "luis@example.com", "secreto123", "Norte", "Voluntario", " ").getOrThrow()
        assertNotEquals(ana.passwordHash, luis.passwordHash)
        assertEquals(null, luis.phone)
        assertEquals(ana.id, users.login(" ANA@example.com ", "secreto123").getOrThrow().id)
        assertEquals("Contrasena incorrecta.", users.login("ana@example.com", "secreto123 ").exceptionOrNull()!!.message)
        assertEquals("Ya existe un usuario con ese correo.", users.register("Otra", "Ana@Example.com", "secreto123", "Sur", "Ciudadano", null).exceptionOrNull()!!.message)
        assertEquals("Correo electrónico no válido.", users.register("Otra", "ana@", "secreto123", "Sur", "Ciudadano", null).exceptionOrNull()!!.message)
        assertEquals("El nombre es obligatorio.", users.register(" ", "otra@example.com", "secreto123", "Sur", "Ciudadano", null).exceptionOrNull()!!.message)
    }

    @Test
    fun reportInsertIsAnUpsertAndSearchCoversLabels() {
        val dao = EnvironmentalReportDao(app)
        fun report(title: String, status: String = "PENDIENTE", source: String = "MANUAL") =
            EnvironmentalReportEntity(0L, 1L, title, "Calle 5", "FUGA_AGUA", status, null, null, null, "URGENTE", null, false, source, 1L, 0L, 0L)
        val first = dao.insert(report("Tuberia"))
        val second = dao.insert(report("Bolsas", status = "EN_REVISION"))
        dao.insert(report("Ejemplo", source = "DEMO"))
        assertEquals(listOf(1L, 2L), listOf(first, second))
        val stamped = dao.getById(first)!!
        assertTrue(stamped.createdAt > 0L)
        dao.update(stamped.copy(title = "Tuberia rota"))
        assertEquals(listOf(stamped.createdAt, "Tuberia rota"), dao.getById(first)!!.let { listOf(it.createdAt, it.title) })
        assertEquals(2, dao.countReports(1L))
        assertEquals(listOf("Bolsas"), dao.searchReports(1L, " en REVISION ").map { it.title })
        assertEquals(2, dao.searchReports(1L, "urgente").size)
        assertEquals(2, dao.searchReports(1L, "  ").size)
    }

    @Test
    fun jsonRoundTripKeepsNulls() {
        val report = EnvironmentalReportEntity(3L, 1L, "Zona", "Oscura", "ZONA_OSCURA", "PENDIENTE", null, null, null, "MEDIA", null, true, "SENSOR", 5L, 6L, 7L)
        assertEquals(report, report.toJson().toEnvironmentalReportEntity())
        val evidence = EnvironmentalEvidenceEntity(4L, 1L, null, "Audio", null, "AUDIO", "/a.m4a", null, 5L, 6L)
        assertEquals(evidence, evidence.toJson().toEnvironmentalEvidenceEntity())
    }

    @Test
    fun optionsMapLabelsAndCodesBothWays() {
        assertEquals("FUGA_AGUA", EcoOptions.reportTypeCode(" fuga de agua "))
        assertEquals("EN_REVISION", EcoOptions.statusCode("en_revision"))
        assertEquals("Urgente", EcoOptions.priorityLabel("URGENTE"))
        assertEquals("NUEVO", EcoOptions.priorityCode(" NUEVO "))
        assertEquals("NUEVO", EcoOptions.statusLabel("NUEVO"))
        assertEquals(EcoOptions.reportTypes.size, EcoOptions.reportTypeNames.map(EcoOptions::reportTypeCode).distinct().size)
    }

    @Test
    fun devicesAndEvidenceLeaveDemoEntriesOut() {
        val ble = BleDeviceDao(app)
        ble.insert(BleDeviceReferenceEntity(0L, 1L, "Sensor", "AA", -70, "BLE", 1L))
        ble.insert(BleDeviceReferenceEntity(0L, 1L, "Sensor", "AA", -50, "BLE", 3L))
        ble.insert(BleDeviceReferenceEntity(0L, 1L, "Beacon", "BB", -60, "BLE", 2L))
        ble.insert(BleDeviceReferenceEntity(0L, 1L, "Demo", "CC", -60, "DEMO", 4L))
        assertEquals(listOf(-50, -60), ble.byUser(1L).map { it.rssi })
        val evidence = EnvironmentalEvidenceDao(app)
        evidence.insert(EnvironmentalEvidenceEntity(0L, 1L, 7L, "Foto", null, "FOTO", "content://1", null, 1L, 1L))
        evidence.insert(EnvironmentalEvidenceEntity(0L, 1L, 7L, "Demo", null, "FOTO", "DEMO/1", null, 2L, 2L))
        assertEquals(listOf("Foto"), evidence.byUser(1L).map { it.title } + evidence.byReport(8L).map { it.title })
    }
}
