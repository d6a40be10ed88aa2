package com.example.ecotrack360

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalEvidenceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnvironmentalEvidenceActivityTest {
    @Test
    fun photoAndAudioEvidenceOfOneReport() {
        val user = signUp()
        val reportId = saveReport(user, "Basura en el parque")
        val dao = EnvironmentalEvidenceDao(app)
        dao.insert(EnvironmentalEvidenceEntity(0L, user.id, saveReport(user, "Otro"), "Foto de otro reporte", null, "FOTO", "content://media/9", "image/jpeg", 1L, 1L))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val form = launch<AddEditEnvironmentalReportActivity>(Intent(app, AddEditEnvironmentalReportActivity::class.java).putExtra("reportId", reportId)).get()
        form.tap("Evidencias del reporte")
        val screen = launch<EnvironmentalEvidenceActivity>(shadowOf(form).nextStartedActivity).get()
        assertTrue(screen.texts().contains("Aun no tienes evidencias ambientales."))

        screen.tap("Tomar foto de evidencia")
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val photoUri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("Foto ambiental" to photoUri.toString()), dao.byReport(reportId).map { it.title to it.filePath })

        screen.tap("Iniciar grabacion de audio")
        val recording = EnvironmentalEvidenceActivity::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(screen) as File
        recording.writeText("audio")
        screen.tap("Detener grabacion")
        assertEquals("Audio guardado.", latestToast())
        val audio = dao.byReport(reportId).first { it.title == "Audio ambiental" }
        assertEquals(listOf(recording.absolutePath, "audio/mp4"), listOf(audio.filePath, audio.mimeType))
        assertFalse(screen.texts().contains("Foto de otro reporte"))

        val audioCard = screen.texts().filter { it == "Audio ambiental" || it == "Foto ambiental" }.indexOf("Audio ambiental")
        screen.tap("Ver o reproducir", audioCard)
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "audio/mp4", "content", "com.example.ecotrack360.fileprovider"), listOf(view.action, view.type, view.data!!.scheme, view.data!!.authority))

        screen.tap("Eliminar evidencia", audioCard)
        confirmDialog()
        assertEquals(listOf("Foto ambiental"), dao.byReport(reportId).map { it.title })
    }
}
