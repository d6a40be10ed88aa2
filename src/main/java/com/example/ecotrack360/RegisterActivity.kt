/*
 * Builds a sign-up form in code and, when the create button is pressed, checks the password
 * locally before passing every field to UserRepository.register. The repository is made once in
 * onCreate and captured by the button's click lambda. A successful result closes the activity. A
 * failure shows the result's error message, or a generic text when it has none.
 */
package com.example.ecotrack360

import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.input
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.spinner
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the layout so the click handler below can capture it and use it on every
        // press.
        val users = UserRepository(this)
        setContentView(screen {
            add(title("Registro EcoTrack 360"))
            add(subtitle("Crea una cuenta para reportar problemas ambientales en tu comunidad."))
            add(card {
                add(sectionTitle("Datos de cuenta"))
                val name = input("Nombre completo")
                val email = input("Correo electronico", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                val password = input("Contrasena", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                val confirm = input("Confirmar contrasena", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                val community = input("Colonia o comunidad")
                val role = spinner(EcoOptions.roles)
                val phone = input("Telefono opcional")
                // The widgets are built first and then added in this list's order, which sets
                // their on-screen order, with the role spinner between community and phone.
                listOf(name, email, password, confirm, community, role, phone).forEach { add(it) }
                add(button("Crear cuenta") {
                    // The mismatch check runs before the length check, so a short pair that
                    // doesn't match reports the mismatch. return@button leaves only the click
                    // lambda, so the form stays open for correction.
                    if (password.text.toString() != confirm.text.toString()) {
                        toast("La confirmacion no coincide.")
                        return@button
                    }
                    // Counts the characters of the raw text, so a 7-character password is rejected
                    // and an 8-character one passes. No other field, such as name or email, is
                    // checked here.
                    if (password.text.toString().length < 8) {
                        toast("La contrasena debe tener al menos 8 caracteres.")
                        return@button
                    }
                    // Values go in as typed, untrimmed, and the role is the spinner's displayed
                    // item text. Any further checks are up to register, whose Result picks the
                    // branch below.
                    users.register(
                        name.text.toString(),
                        email.text.toString(),
                        password.text.toString(),
                        community.text.toString(),
                        role.selectedItem.toString(),
                        phone.text.toString()
                    ).onSuccess {
                        toast("Usuario registrado correctamente.")
                        // Closes the form and returns to whichever screen started it.
                        finish()
                    }.onFailure {
                        toast(it.message ?: "No se pudo registrar.")
                    }
                })
            })
        })
    }
}
