/*
 * Robolectric tests drive the login screen and the dashboard the way a user would. Accounts and
 * records are seeded straight through the repositories and DAOs, and screens are started with
 * Robolectric. The shared helpers field, tap and texts then find views by hint or label and read
 * back every TextView. Results are checked through toasts, visible text, the stored session and
 * the intents an activity starts. signUp leaves its user logged in, so a test that needs the login
 * form calls logout first, and a remaining session makes a fresh start skip the form.
 */
package com.example.ecotrack360

import android.app.Activity
import android.text.InputType
import com.example.ecotrack360.data.EnvironmentalEvidenceDao
import com.example.ecotrack360.data.EnvironmentalEvidenceEntity
import com.example.ecotrack360.data.EnvironmentalIndicatorDao
import com.example.ecotrack360.data.EnvironmentalIndicatorEntity
import com.example.ecotrack360.data.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Starts whatever activity the manifest marks as launcher, not MainActivity by name, so the
     * launcher entry itself is tested. The login title must show first, and a correct login must
     * swap it for a greeting in the same activity.
     */
    @Test
    fun launcherShowsLoginThenDashboard() {
        // The !! fails the test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName gives an untyped class, and Robolectric.buildActivity needs a Class of an
        // Activity.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Screen: " + screen.texts())
        assertTrue(screen.texts().contains("Acceso ciudadano"))

        // The account is made while the login form is already on screen. logout then clears the
        // session that signUp opened, so only the login below can open it again.
        signUp()
        UserRepository(app).logout()
        screen.field("Correo electronico").setText("ana@example.com")
        screen.field("Contrasena").setText("secreto123")
        screen.tap("Iniciar sesion")
        println("Screen: " + screen.texts())
        // Matched by prefix because more text follows the greeting and the name.
        assertTrue(screen.texts().any { it.startsWith("Hola, Ana Lopez.") })
        // With a session, a new start goes straight to the dashboard.
        assertTrue(Robolectric.buildActivity(launcher, launch).setup().get().texts().contains("Resumen ambiental"))
    }

    /**
     * The toasts must come out in this order: empty fields, then an unknown email, then a wrong
     * password for a known email. The recovery link only shows a message.
     */
    @Test
    fun loginErrorsRecoveryAndLogout() {
        signUp()
        UserRepository(app).logout()
        val main = launch<MainActivity>().get()
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the email field must be a
        // text input whatever variation flags it also carries.
        assertEquals(InputType.TYPE_CLASS_TEXT, main.field("Correo electronico").inputType and InputType.TYPE_MASK_CLASS)
        main.tap("Iniciar sesion")
        assertEquals("Correo y contrasena son obligatorios.", latestToast())
        main.field("Correo electronico").setText("nadie@example.com")
        main.field("Contrasena").setText("secreto123")
        main.tap("Iniciar sesion")
        assertEquals("Usuario no encontrado.", latestToast())
        main.field("Correo electronico").setText("ana@example.com")
        main.field("Contrasena").setText("secreto124")
        main.tap("Iniciar sesion")
        assertEquals("Contrasena incorrecta.", latestToast())
        main.tap("Recuperar contrasena")
        assertEquals("Contacta al administrador de EcoTrack 360 para restablecer el acceso.", latestToast())

        // The email field still holds the address typed before, so only the password changes here.
        main.field("Contrasena").setText("secreto123")
        main.tap("Iniciar sesion")
        // The logout card sits in the same MainActivity, and the login title must come back there
        // without a new activity.
        main.tap("Cerrar sesion")
        assertNull(UserRepository(app).currentUser())
        assertTrue(main.texts().contains("Acceso ciudadano"))
    }

    /**
     * Three reports, one in each status, are dated 1000, 2000 and 3000. The dashboard must count
     * one per status and name the one dated 3000 as the latest. The evidence and indicator rows
     * are inserted through their DAOs, and their descriptions must appear as the latest of each
     * kind.
     */
    @Test
    fun dashboardSummarisesAndOpensEveryScreen() {
        val user = signUp()
        saveReport(user, "Bolsas en el parque", date = 1_000L)
        saveReport(user, "Fuga en la calle", status = "EN_REVISION", date = 2_000L)
        saveReport(user, "Arbol caido", status = "RESUELTO", date = 3_000L)
        EnvironmentalEvidenceDao(app).insert(EnvironmentalEvidenceEntity(0L, user.id, null, "Foto del parque", null, "FOTO", "content://media/1", "image/jpeg", 1L, 1L))
        EnvironmentalIndicatorDao(app).insert(EnvironmentalIndicatorEntity(0L, user.id, 1L, 40, null, null, null, null, 3, "MANUAL", "Aire aceptable"))
        val main = launch<MainActivity>().get()
        assertTrue(main.texts().containsAll(listOf(
            "Total de reportes: 3", "Pendiente: 1", "En revision: 1", "Resuelto: 1",
            "Ultimo reporte: Arbol caido", "Ultima evidencia: Foto del parque", "Ultimo indicador: Aire aceptable"
        )))

        // Maps each card label to the activity that tapping it must start.
        mapOf(
            "Nuevo reporte" to AddEditEnvironmentalReportActivity::class.java,
            "Historial ambiental" to ReportsActivity::class.java,
            "Evidencias" to EnvironmentalEvidenceActivity::class.java,
            "Mapa ambiental" to MapsActivity::class.java,
            "Sensores" to SensorsActivity::class.java,
            "BLE ambiental" to BleActivity::class.java,
            "Estadisticas" to EnvironmentalChartsActivity::class.java,
            "Excel y correo" to ExportEmailActivity::class.java,
            "Perfil" to ProfileActivity::class.java
        ).forEach { (card, screen) ->
            main.tap(card)
            // nextStartedActivity removes the intent it returns, so each tap is checked against
            // its own intent and not an earlier one.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        main.tap("Acerca de EcoTrack 360")
        assertEquals("Acerca de EcoTrack 360", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
