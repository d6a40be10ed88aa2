/*
 * Shows the signed-in user's details and report counts by status, and lets them edit name,
 * community, role and phone through UserRepository.updateProfile. If there is no current user, the
 * activity closes at once. A successful save calls render() again, which reloads the user and
 * counts and rebuilds the whole view. Unlike MainActivity, there is no onResume refresh, so
 * changes made elsewhere show only after reopening this screen.
 */
package com.example.ecotrack360

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalReportRepository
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

class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render() {
        val users = UserRepository(this)
        // finish() returns Unit, so this both closes the screen and exits render when no session
        // exists.
        val user = users.currentUser() ?: return finish()
        val reports = EnvironmentalReportRepository(this)
        setContentView(
            screen {
                add(title("Perfil ambiental"))
                add(
                    card {
                        add(sectionTitle("Resumen del usuario"))
                        add(subtitle("Correo: ${user.email}"))
                        add(subtitle("Comunidad: ${user.community}"))
                        add(subtitle("Rol: ${user.role}"))
                        add(subtitle("Telefono: ${user.phone ?: "Sin telefono"}"))
                        add(subtitle("Total de reportes: ${reports.count(user.id)}"))
                        add(subtitle("Pendientes: ${reports.countByStatus(user.id, "PENDIENTE")}"))
                        add(subtitle("En revision: ${reports.countByStatus(user.id, "EN_REVISION")}"))
                        add(subtitle("Resueltos: ${reports.countByStatus(user.id, "RESUELTO")}"))
                    }
                )
                add(
                    card {
                        add(sectionTitle("Editar perfil"))
                        val name = input("Nombre", user.fullName)
                        val community = input("Comunidad", user.community)
                        // The choices come from EcoOptions.roles, with the user's stored role
                        // passed so the spinner starts from it.
                        val role = spinner(EcoOptions.roles, user.role)
                        // A null phone is shown as an empty field, so saving without touching it
                        // sends "" rather than null.
                        val phone = input("Telefono", user.phone ?: "")
                        listOf<View>(name, community, role, phone).forEach { add(it) }
                        add(button("Guardar perfil") {
                            // Values are passed untrimmed and unchecked; any validation is left to
                            // updateProfile, whose failure message is shown as a toast.
                            users.updateProfile(name.text.toString(), community.text.toString(), role.selectedItem.toString(), phone.text.toString())
                                .onSuccess {
                                    toast("Perfil actualizado.")
                                    render()
                                }
                                .onFailure { toast(it.message ?: "No se pudo actualizar.") }
                        })
                    }
                )
                add(button("Enviar reporte ambiental por correo") { startActivity(Intent(this@ProfileActivity, ExportEmailActivity::class.java)) })
                // This button and the one above start the same activity with identical intents, so
                // that screen cannot tell which one was pressed.
                add(button("Exportar Excel") { startActivity(Intent(this@ProfileActivity, ExportEmailActivity::class.java)) })
                add(button("Cerrar sesion") {
                    users.logout()
                    // Closing this screen returns to the activity below it. MainActivity's
                    // onResume re-renders from currentUser(), so the state logout leaves decides
                    // what appears there.
                    finish()
                })
            }
        )
    }
}
