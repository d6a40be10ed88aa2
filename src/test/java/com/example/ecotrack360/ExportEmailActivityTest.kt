package com.example.ecotrack360

import android.os.Environment
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalEvidenceEntity
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.DummySSLSocketFactory
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.internet.MimeMultipart
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ExportEmailActivityTest {
    private fun awaitToast(prefix: String) {
        repeat(200) {
            idle()
            if (latestToast()?.startsWith(prefix) == true) return
            Thread.sleep(50)
        }
        fail("No toast \"$prefix\"; the last one was \"${latestToast()}\"")
    }

    @Test
    fun exportWritesReportsAndEvidenceToAnXlsx() {
        val user = signUp()
        saveReport(user, "Bolsas en el parque", latitude = 19.4, longitude = -99.1)
        saveReport(user, "Fuga en la calle", type = "FUGA_AGUA")
        EnvironmentalEvidenceDao(app).insert(EnvironmentalEvidenceEntity(0L, user.id, null, "Foto del parque", null, "FOTO", "content://media/1", "image/jpeg", 1L, 1L))
        val screen = launch<ExportEmailActivity>().get()
        screen.tap("Exportar Excel")
        val file = File(screen.texts().single { it.startsWith("Excel: ") }.removePrefix("Excel: "))
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "EcoTrack"), file.parentFile)
        val sheets = ReadableWorkbook(file).use { book ->
            book.sheets.toList().associate { sheet -> sheet.name to sheet.read().flatMap { row -> row.mapNotNull { it?.text } } }
        }
        assertTrue(sheets.getValue("Reportes").containsAll(listOf("Bolsas en el parque", "Fuga en la calle", "Fuga de agua", "Pendiente", "19.4")))
        assertTrue(sheets.getValue("Evidencias").contains("Foto del parque"))
    }

    @Test
    fun mailDeliversTheReportOverSmtpsAndReportsFailures() {
        // Trusts GreenMail's test certificate; set before the JVM's default SSL factory is made.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory::class.java.name)
        val server = GreenMail(ServerSetupTest.SMTPS.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        server.start()
        try {
            System.setProperty("ecotrack.smtp.host", "127.0.0.1")
            System.setProperty("ecotrack.smtp.port", server.smtps.port.toString())
            val user = signUp()
            saveReport(user, "Bolsas en el parque")
            saveReport(user, "Fuga en la calle", status = "RESUELTO")
            val screen = launch<ExportEmailActivity>().get()
            screen.field("Correo destino").setText("vecinos@example.com")
            screen.tap("Enviar reporte por correo")
            awaitToast("Reporte ambiental enviado correctamente.")
            val message = server.receivedMessages.single()
            assertEquals("Reporte ambiental EcoTrack 360", message.subject)
            assertEquals("vecinos@example.com", message.allRecipients.single().toString())
            val parts = message.content as MimeMultipart
            val body = parts.getBodyPart(0).content.toString()
            assertTrue(body.contains("Total de reportes: 2") && body.contains("Reportes resueltos: 1"))
            assertTrue(parts.getBodyPart(1).fileName.matches(Regex("ecotrack_reporte_\\d+\\.xlsx")))

            server.stop()
            screen.tap("Enviar reporte por correo")
            awaitToast("No se pudo enviar el reporte: ")
        } finally {
            server.stop()
            System.clearProperty("ecotrack.smtp.host")
            System.clearProperty("ecotrack.smtp.port")
        }
    }
}
