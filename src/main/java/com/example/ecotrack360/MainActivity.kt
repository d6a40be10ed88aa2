/*
 * Shows one of two screens in place, a login form when UserRepository reports no current user and
 * a dashboard otherwise, chosen by render(). The dashboard reads the signed-in user's reports,
 * evidence and indicators and summarises them, then links to the other activities through open().
 * Login and logout swap the content view directly instead of starting a new activity. Because
 * onResume calls render() again, returning from any opened screen rebuilds the view from current
 * repository data.
 */
package com.example.ecotrack360

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalIndicatorDao
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.actionCard
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.dateTime
import com.example.ecotrack360.util.input
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast

class MainActivity : AppCompatActivity() {
    /**
     * Created once in onCreate and shared by every render path, so the session check and login and
     * logout all go through the same instance.
     */
    private lateinit var users: UserRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        users = UserRepository(this)
        render()
    }

    override fun onResume() {
        super.onResume()
        // onCreate always runs before this, so on first launch the screen is built twice. Later
        // calls refresh counts and session state changed in other activities.
        if (::users.isInitialized) render()
    }

    /**
     * Routes solely on currentUser(): null shows login, anything else the dashboard.
     */
    private fun render() {
        if (users.currentUser() == null) renderLogin() else renderDashboard()
    }

    private fun renderLogin() {
        setContentView(
            screen {
                add(title("EcoTrack 360"))
                add(subtitle("Reportes ambientales, evidencia, sensores, mapas y estadisticas para tu comunidad."))
                add(
                    card {
                        add(sectionTitle("Acceso ciudadano"))
                        val email = input("Correo electronico", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        val password = input("Contrasena", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        add(email)
                        add(password)
                        add(button("Iniciar sesion") {
                            // The email is trimmed but the password is kept as typed, so
                            // surrounding spaces count as part of the password. A password of only
                            // spaces still fails the blank check below.
                            val cleanEmail = email.text.toString().trim()
                            val cleanPassword = password.text.toString()
                            if (cleanEmail.isBlank() || cleanPassword.isBlank()) {
                                toast("Correo y contrasena son obligatorios.")
                            } else {
                                // login returns a Kotlin Result. On success the dashboard replaces
                                // the form without restarting the activity; on failure the
                                // exception message is shown, or a generic text when it has none.
                                users.login(cleanEmail, cleanPassword).onSuccess {
                                    renderDashboard()
                                }.onFailure {
                                    toast(it.message ?: "No se pudo iniciar sesion.")
                                }
                            }
                        })
                        add(button("Registrar usuario") { startActivity(Intent(this@MainActivity, RegisterActivity::class.java)) })
                        // Only shows a message; no reset takes place in the app.
                        add(button("Recuperar contrasena") {
                            toast("Contacta al administrador de EcoTrack 360 para restablecer el acceso.")
                        })
                    }
                )
            }
        )
    }

    private fun renderDashboard() {
        // Falls back to the login form when the session is missing; renderLogin() returns Unit, so
        // the return type still matches.
        val user = users.currentUser() ?: return renderLogin()
        // Repositories and DAOs are created on each render, so every rebuild reads fresh data.
        val reports = EnvironmentalReportRepository(this)
        val evidences = EnvironmentalEvidenceDao(this).byUser(user.id)
        val indicators = EnvironmentalIndicatorDao(this).byUser(user.id)
        val latestReport = reports.latest(user.id, 1).firstOrNull()
        // Evidence takes the first item and indicators the last item of their DAO lists, so
        // "latest" depends on the order each DAO returns.
        val latestEvidence = evidences.firstOrNull()
        val latestIndicator = indicators.lastOrNull()
        setContentView(
            screen {
                add(title("EcoTrack 360"))
                add(subtitle("Hola, ${user.fullName}. Comunidad: ${user.community} | Rol: ${user.role}"))
                add(
                    card {
                        add(sectionTitle("Resumen ambiental"))
                        add(subtitle("Total de reportes: ${reports.count(user.id)}"))
                        // Only these three status keys are counted, each shown under the label
                        // EcoOptions gives it. Reports in any other status appear only in the
                        // total above.
                        add(subtitle("${EcoOptions.statusLabel("PENDIENTE")}: ${reports.countByStatus(user.id, "PENDIENTE")}"))
                        add(subtitle("${EcoOptions.statusLabel("EN_REVISION")}: ${reports.countByStatus(user.id, "EN_REVISION")}"))
                        add(subtitle("${EcoOptions.statusLabel("RESUELTO")}: ${reports.countByStatus(user.id, "RESUELTO")}"))
                        add(subtitle("Ultimo reporte: ${latestReport?.title ?: "Sin reportes"}"))
                        add(subtitle("Ultima evidencia: ${latestEvidence?.title ?: "Sin evidencia"}"))
                        add(subtitle("Ultimo indicador: ${latestIndicator?.notes ?: "Sin indicadores"}"))
                    }
                )
                add(sectionTitle("Accesos rapidos"))
                add(actionCard("Nuevo reporte", "Registra un problema ambiental con prioridad y ubicacion.", R.color.eco_green) { open(AddEditEnvironmentalReportActivity::class.java) })
                add(actionCard("Historial ambiental", "Busca, filtra, edita y cambia estados.", R.color.eco_blue) { open(ReportsActivity::class.java) })
                add(actionCard("Evidencias", "Fotos, audio y archivos asociados a reportes.", R.color.eco_green_light) { open(EnvironmentalEvidenceActivity::class.java) })
                add(actionCard("Mapa ambiental", "Consulta reportes geolocalizados y rutas.", R.color.eco_blue) { open(MapsActivity::class.java) })
                add(actionCard("Sensores", "Luz ambiental y recorrido con acelerometro.", R.color.eco_warning) { open(SensorsActivity::class.java) })
                add(actionCard("BLE ambiental", "Escaneo de sensores y referencias cercanas.", R.color.eco_green) { open(BleActivity::class.java) })
                add(actionCard("Estadisticas", "Graficas de reportes e indicadores ambientales.", R.color.eco_blue) { open(EnvironmentalChartsActivity::class.java) })
                add(actionCard("Excel y correo", "Exporta y envia el reporte ambiental.", R.color.eco_green_light) { open(ExportEmailActivity::class.java) })
                add(actionCard("Perfil", "Datos del usuario, comunidad y sesion.", R.color.eco_green) { open(ProfileActivity::class.java) })
                add(button("Acerca de EcoTrack 360") {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Acerca de EcoTrack 360")
                        .setMessage("EcoTrack 360 es una aplicacion para reportar problemas ambientales, guardar evidencias, consultar reportes en mapa, usar sensores del dispositivo y generar reportes exportables.")
                        .setPositiveButton("Entendido", null)
                        .show()
                })
                // Added only when the user has at least one report, and it appears below the About
                // button.
                latestReport?.let { add(subtitle("Ultima actualizacion: ${dateTime(it.updatedAt)}")) }
                add(button("Cerrar sesion") {
                    // The session is ended and the login form is drawn in place. The activity
                    // stays open, so Back does not return to the dashboard.
                    users.logout()
                    renderLogin()
                })
            }
        )
    }

    /**
     * Starts the given activity with a bare Intent, so no user id or other extras are passed; each
     * target must find the user on its own.
     */
    private fun open(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
    }
}
