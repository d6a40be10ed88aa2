/*
 * Walks the sign-up form opened from the login screen. Fields with several faults at once show
 * which check wins: a mismatched confirmation first, then a short password, then an empty
 * community. Nothing is stored until all pass. The valid form must save a lower-cased email, the
 * default role, a hashed password with a 32-character salt and an open session, and then finish.
 */
package com.example.ecotrack360

import com.example.ecotrack360.data.EcoLocalStore
import com.example.ecotrack360.data.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Test
    fun createAccountFromTheLoginForm() {
        val main = launch<MainActivity>().get()
        main.tap("Registrar usuario")
        // Robolectric only records the intent MainActivity started, so it is replayed here into a
        // new RegisterActivity.
        val form = launch<RegisterActivity>(shadowOf(main).nextStartedActivity).get()
        form.field("Nombre completo").setText("Ana Lopez")
        form.field("Correo electronico").setText("Ana@Example.com")
        form.field("Contrasena").setText("secreto123")
        // Password mismatch and blank community both fail here, but only the mismatch toast
        // appears, so the confirmation is checked first.
        form.field("Confirmar contrasena").setText("secreto124")
        form.field("Colonia o comunidad").setText(" ")
        form.tap("Crear cuenta")
        assertEquals("La confirmacion no coincide.", latestToast())

        // "corta" has 5 characters, under the minimum of 8.
        form.field("Contrasena").setText("corta")
        form.field("Confirmar contrasena").setText("corta")
        form.tap("Crear cuenta")
        assertEquals("La contrasena debe tener al menos 8 caracteres.", latestToast())

        form.field("Contrasena").setText("secreto123")
        form.field("Confirmar contrasena").setText("secreto123")
        form.tap("Crear cuenta")
        assertEquals("La comunidad es obligatoria.", latestToast())
        assertTrue(EcoLocalStore(app).users().isEmpty())
        assertFalse(form.isFinishing)

        form.field("Colonia o comunidad").setText("Centro")
        form.tap("Crear cuenta")
        assertEquals("Usuario registrado correctamente.", latestToast())
        assertTrue(form.isFinishing)
        val user = UserRepository(app).currentUser()!!
        assertEquals(listOf("ana@example.com", "Centro", "Ciudadano"), listOf(user.email, user.community, user.role))
        assertNotEquals("secreto123", user.passwordHash)
        assertEquals(32, user.passwordSalt.length)
    }
}
