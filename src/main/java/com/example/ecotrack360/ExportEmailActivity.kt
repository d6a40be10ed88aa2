/*
 * Shows a summary of the signed-in user's report and evidence counts, then offers an Excel export
 * and sending that export by email over SMTP. Each render rebuilds the screen from the
 * repositories, while exportedFile keeps the last export between renders. Sending reuses that file
 * or exports a new one, reads the destination field on the UI thread and runs the mail call on a
 * plain background thread. Results come back to the UI through runOnUiThread toasts.
 */
package com.example.ecotrack360

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EcoExcelExporter
import com.example.ecotrack360.data.EcoSmtpMailer
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.input
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast
import java.io.File

class ExportEmailActivity : AppCompatActivity() {
    /**
     * Held in memory only, so a new activity instance shows no export until one is made again.
     */
    private var exportedFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render() {
        // With no signed-in user the screen closes instead of drawing.
        val user = UserRepository(this).currentUser() ?: return finish()
        val reports = EnvironmentalReportRepository(this)
        val evidence = EnvironmentalEvidenceDao(this).byUser(user.id)

        setContentView(screen(this) {
            add(title(this@ExportEmailActivity, "Excel y correo ambiental"))

            add(card(this@ExportEmailActivity) {
                add(sectionTitle(this@ExportEmailActivity, "Resumen a exportar"))
                add(subtitle(this@ExportEmailActivity, "Usuario: ${user.fullName}"))
                add(subtitle(this@ExportEmailActivity, "Comunidad: ${user.community}"))
                add(subtitle(this@ExportEmailActivity, "Total de reportes: ${reports.count(user.id)}"))
                add(subtitle(this@ExportEmailActivity, "Pendientes: ${reports.countByStatus(user.id, "PENDIENTE")}"))
                add(subtitle(this@ExportEmailActivity, "Resueltos: ${reports.countByStatus(user.id, "RESUELTO")}"))
                add(subtitle(this@ExportEmailActivity, "Evidencias registradas: ${evidence.size}"))
                add(subtitle(this@ExportEmailActivity, "Excel: ${exportedFile?.absolutePath ?: "sin generar"}"))
            })

            add(button(this@ExportEmailActivity, "Exportar Excel") {
                // The export runs on the UI thread, and its Result decides between storing the
                // file and showing the error message.
                EcoExcelExporter(this@ExportEmailActivity).export(user)
                    .onSuccess { file ->
                        exportedFile = file
                        toast(this@ExportEmailActivity, "Excel guardado en Descargas/EcoTrack: ${file.name}")
                        // Re-rendering shows the new path in the summary but also rebuilds the
                        // destination field, resetting it to the user's email.
                        render()
                    }
                    .onFailure { error -> toast(this@ExportEmailActivity, "No se pudo exportar Excel: ${error.message}") }
            })

            // The field is created before the card so the send button's click handler can read it;
            // it starts with the user's own address.
            val destination = input(this@ExportEmailActivity, "Correo destino", user.email)
            add(card(this@ExportEmailActivity) {
                add(sectionTitle(this@ExportEmailActivity, "Envio SMTP"))
                add(subtitle(this@ExportEmailActivity, "Remitente: remitente@ecotrack.example"))
                add(destination)
                add(button(this@ExportEmailActivity, "Enviar reporte por correo") {
                    // An export made here is used for this send only and is not stored in
                    // exportedFile.
                    val file = exportedFile ?: EcoExcelExporter(this@ExportEmailActivity).export(user).getOrNull()
                    if (file == null) {
                        toast(this@ExportEmailActivity, "No se pudo enviar el reporte. Primero genera el Excel.")
                        return@button
                    }
                    // The address is read before the thread starts because views must only be
                    // touched on the UI thread.
                    val to = destination.text.toString()
                    toast(this@ExportEmailActivity, "Enviando reporte...")
                    // Android forbids network calls on the main thread, so the SMTP send runs here
                    // and posts its toasts back through runOnUiThread.
                    Thread {
                        EcoSmtpMailer(this@ExportEmailActivity).sendEnvironmentalReport(user, to, file)
                            .onSuccess {
                                runOnUiThread { toast(this@ExportEmailActivity, "Reporte ambiental enviado correctamente.") }
                            }
                            .onFailure { error ->
                                runOnUiThread { toast(this@ExportEmailActivity, "No se pudo enviar el reporte: ${error.message}") }
                            }
                    }.start()
                })
            })
        })
    }
}
