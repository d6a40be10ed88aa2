/*
 * Lets the signed-in user capture photo and audio evidence, list what is stored, open it in
 * another app and delete it, optionally scoped to one report passed in the launching intent. Every
 * action ends by calling render, which rebuilds the whole view from the DAO and from whether a
 * recorder exists, so the button label and list always follow the latest state. A photo is
 * captured in two steps: takePhoto creates a MediaStore row and launches the camera, and
 * takePhotoLauncher saves or deletes that row when the camera returns. Audio uses the recorder and
 * recordingFile fields between startAudio and stopAudio. When a permission is missing, the action
 * is retried from onRequestPermissionsResult.
 */
package com.example.ecotrack360

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalEvidenceEntity
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.confirm
import com.example.ecotrack360.util.dateTime
import com.example.ecotrack360.util.emptyState
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast
import java.io.File

class EnvironmentalEvidenceActivity : AppCompatActivity() {
    private lateinit var dao: EnvironmentalEvidenceDao
    /**
     * Null means no report was given, so the list shows all of the user's evidence and new
     * evidence is saved without a report.
     */
    private var selectedReportId: Long? = null
    /**
     * Set by takePhoto before the camera starts and read back in takePhotoLauncher; it is not
     * cleared afterwards.
     */
    private var pendingPhotoUri: Uri? = null
    /**
     * A non-null recorder means recording is in progress; render uses this to choose between the
     * start and stop labels.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            pendingPhotoUri?.let { uri ->
                saveEvidence(
                    title = "Foto ambiental",
                    description = "Fotografia de evidencia ambiental.",
                    type = "FOTO",
                    path = uri.toString(),
                    mime = "image/jpeg"
                )
                toast(this, "Foto guardada.")
            }
            render()
        } else {
            // A cancelled capture leaves the pre-created MediaStore row empty, so it is removed.
            pendingPhotoUri?.let { contentResolver.delete(it, null, null) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dao = EnvironmentalEvidenceDao(this)
        // A missing extra yields the default 0, and takeIf turns 0 or any negative id into null.
        selectedReportId = intent.getLongExtra("reportId", 0L).takeIf { it > 0L }
        render()
    }

    override fun onDestroy() {
        // Releasing here stops a recording left running when the screen closes; any exception is
        // swallowed so super.onDestroy still runs.
        runCatching { recorder?.release() }
        recorder = null
        super.onDestroy()
    }

    private fun render() {
        // With no signed-in user the screen closes instead of drawing.
        val user = UserRepository(this).currentUser() ?: return finish()
        val evidences = selectedReportId?.let { dao.byReport(it) } ?: dao.byUser(user.id)

        setContentView(screen(this) {
            add(title(this@EnvironmentalEvidenceActivity, "Evidencia ambiental"))
            add(subtitle(this@EnvironmentalEvidenceActivity, "Guarda fotos, audio o documentos relacionados con reportes ambientales."))

            add(card(this@EnvironmentalEvidenceActivity) {
                add(sectionTitle(this@EnvironmentalEvidenceActivity, "Nueva evidencia"))
                add(button(this@EnvironmentalEvidenceActivity, "Tomar foto de evidencia") {
                    takePhoto()
                })
                // The label is fixed when the view is built, so startAudio and stopAudio both call
                // render to flip it.
                add(button(this@EnvironmentalEvidenceActivity, if (recorder == null) "Iniciar grabacion de audio" else "Detener grabacion") {
                    if (recorder == null) startAudio() else stopAudio()
                })
            })

            if (evidences.isEmpty()) {
                add(emptyState(this@EnvironmentalEvidenceActivity, "Aun no tienes evidencias ambientales."))
            } else {
                add(sectionTitle(this@EnvironmentalEvidenceActivity, "Evidencias guardadas"))
                evidences.forEach { evidence ->
                    add(card(this@EnvironmentalEvidenceActivity) {
                        add(sectionTitle(this@EnvironmentalEvidenceActivity, evidence.title))
                        add(subtitle(this@EnvironmentalEvidenceActivity, "${evidence.evidenceType} | ${dateTime(evidence.date)}"))
                        add(subtitle(this@EnvironmentalEvidenceActivity, evidence.description.orEmpty()))
                        add(subtitle(this@EnvironmentalEvidenceActivity, "Archivo: ${evidence.filePath}"))
                        add(button(this@EnvironmentalEvidenceActivity, "Ver o reproducir") {
                            openEvidence(evidence.filePath, evidence.mimeType)
                        })
                        add(button(this@EnvironmentalEvidenceActivity, "Eliminar evidencia") {
                            // The row is deleted only after the user confirms, and render then
                            // rebuilds the list without it.
                            confirm(this@EnvironmentalEvidenceActivity, "Eliminar evidencia", "Esta accion no se puede deshacer.") {
                                dao.delete(evidence)
                                toast(this@EnvironmentalEvidenceActivity, "Evidencia eliminada.")
                                render()
                            }
                        })
                    })
                }
            }
        })
    }

    private fun takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The photo is not taken now; if the user grants the permission,
            // onRequestPermissionsResult calls takePhoto again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        val values = ContentValues().apply {
            // The millisecond timestamp keeps each display name distinct between captures.
            put(MediaStore.Images.Media.DISPLAY_NAME, "ecotrack_evidencia_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        // The row is inserted first so the camera app has a target URI to write into through
        // EXTRA_OUTPUT.
        pendingPhotoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri)
        takePhotoLauncher.launch(intent)
    }

    private fun startAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            return
        }
        // The folder sits in app-specific external storage, so no storage permission is needed,
        // and it is created on first use.
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EcoTrack").apply { if (!exists()) mkdirs() }
        recordingFile = File(dir, "ecotrack_audio_${System.currentTimeMillis()}.m4a")
        recorder = MediaRecorder()
        // Setup fails when the microphone is busy; the partly built recorder is then released.
        val started = runCatching { recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(recordingFile!!.absolutePath)
            prepare()
            start()
        } }.isSuccess
        if (!started) {
            runCatching { recorder?.release() }
            recorder = null
            recordingFile = null
        }
        toast(this, if (started) "Grabacion iniciada." else "No se pudo iniciar la grabacion de audio.")
        render()
    }

    private fun stopAudio() {
        // The file is captured before the fields are cleared so it can still be saved below.
        val file = recordingFile
        // stop() throws if nothing usable was recorded, for example when stop follows start almost
        // at once; the failure is reported as a failed save, and the recorder is released either way.
        val stopped = runCatching {
            recorder?.stop()
        }.isSuccess
        runCatching { recorder?.release() }
        recorder = null
        recordingFile = null
        // Saving requires a successful stop and an existing file; otherwise nothing is stored and
        // the user is told to record again.
        if (stopped && file != null && file.exists()) {
            saveEvidence("Audio ambiental", "Grabacion de evidencia ambiental.", "AUDIO", file.absolutePath, "audio/mp4")
            toast(this, "Audio guardado.")
        } else {
            toast(this, "No se pudo guardar el audio. Intenta grabar nuevamente.")
        }
        render()
    }

    private fun saveEvidence(title: String, description: String, type: String, path: String, mime: String) {
        // Without a signed-in user the evidence is silently dropped.
        val user = UserRepository(this).currentUser() ?: return
        val now = System.currentTimeMillis()
        // The same timestamp is passed for both trailing time values, and selectedReportId may be
        // null.
        dao.insert(
            EnvironmentalEvidenceEntity(
                0L,
                user.id,
                selectedReportId,
                title,
                description,
                type,
                path,
                mime,
                now,
                now
            )
        )
    }

    private fun openEvidence(path: String, mime: String?) {
        // Content URIs skip the existence check because they are not file paths.
        if (!path.startsWith("content://") && !File(path).exists()) {
            toast(this, "El archivo de evidencia ya no existe.")
            return
        }
        // Plain paths are private app files, so they are shared through the FileProvider as content URIs.
        val uri = runCatching { if (path.startsWith("content://")) Uri.parse(path) else FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path)) }.getOrNull() ?: return toast(this, "No se pudo abrir la evidencia.")
        val opened = runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime ?: "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.isSuccess
        // startActivity throws when no installed app handles the URI and type, which is caught
        // here.
        if (!opened) {
            toast(this, "No hay una app disponible para abrir esta evidencia.")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only the first result is checked; an empty
        // array, as when the dialog is dismissed, counts as a denial.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            toast(this, "Permiso denegado. Puedes continuar sin esa evidencia.")
            return
        }
        // The request code tells which action was waiting for the permission, and that action is
        // run again.
        when (requestCode) {
            REQ_CAMERA -> takePhoto()
            REQ_AUDIO -> startAudio()
        }
    }

    companion object {
        private const val REQ_CAMERA = 21
        private const val REQ_AUDIO = 22
    }
}
