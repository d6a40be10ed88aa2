/*
 * Tests the profile screen's form. A blank name is rejected, and valid fields and a role picked in
 * the spinner must be stored for the current user and shown back. Both export actions must open
 * ExportEmailActivity, and logout must clear the session and finish the screen.
 */
package com.example.ecotrack360

import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @Test
    fun profileSavesExportsAndLogsOut() {
        signUp()
        val profile = launch<ProfileActivity>().get()
        // A single space counts as empty, so the required-field toast appears.
        profile.field("Nombre").setText(" ")
        profile.tap("Guardar perfil")
        assertEquals("Nombre, comunidad y rol son obligatorios.", latestToast())

        profile.field("Nombre").setText("Ana Maria")
        profile.field("Comunidad").setText("Norte")
        profile.field("Telefono").setText("5551234")
        // Spinner 0 is the role picker, set by index into EcoOptions.roles, so its entries must
        // follow that list's order.
        profile.spinners()[0].setSelection(EcoOptions.roles.indexOf("Voluntario"))
        profile.tap("Guardar perfil")
        assertEquals("Perfil actualizado.", latestToast())
        val user = UserRepository(app).currentUser()!!
        assertEquals(listOf("Ana Maria", "Norte", "Voluntario", "5551234"), listOf(user.fullName, user.community, user.role, user.phone))
        assertTrue(profile.texts().containsAll(listOf("Comunidad: Norte", "Telefono: 5551234")))

        listOf("Enviar reporte ambiental por correo", "Exportar Excel").forEach {
            profile.tap(it)
            assertEquals(ExportEmailActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        }
        profile.tap("Cerrar sesion")
        assertNull(UserRepository(app).currentUser())
        // Logout finishes the profile screen instead of starting another one.
        assertTrue(profile.isFinishing)
    }
}
