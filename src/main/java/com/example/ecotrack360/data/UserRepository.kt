/*
 * Manages local accounts and the active session on top of EcoLocalStore, with no server involved.
 * register validates the input, rejects an email that is already taken, builds a user with a new
 * salt and hash, appends it to the stored list and makes it the current session. login looks up
 * the email, recomputes the hash with that user's stored salt and sets the session only when the
 * hashes match. updateProfile rewrites the current user's entry in the saved list, and logout
 * clears only the session.
 */
package com.example.ecotrack360.data

import android.content.Context
import android.util.Patterns
import java.security.MessageDigest
import java.security.SecureRandom

/** Repositorio de autenticacion basado en almacenamiento local sin servidor. */
class UserRepository(context: Context) {
    private val store = EcoLocalStore(context)

    /** Recupera el usuario autenticado actualmente o null si no hay sesion activa. */
    fun currentUser(): UserEntity? {
        val id = store.currentUserId()
        // Returns null both when no session id is stored and when the stored id matches no saved
        // user.
        return store.users().firstOrNull { it.id == id }
    }

    /** Registra un nuevo usuario almacenando su contrasena con hash + salt SHA-256. */
    fun register(
        fullName: String,
        email: String,
        password: String,
        community: String,
        role: String,
        phone: String?
    ): Result<UserEntity> {
        val normalizedEmail = email.trim().lowercase()
        if (fullName.isBlank()) return Result.failure(IllegalArgumentException("El nombre es obligatorio."))
        if (!Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches()) return Result.failure(IllegalArgumentException("Correo electrónico no válido."))
        if (password.length < 8) return Result.failure(IllegalArgumentException("La contrasena debe tener al menos 8 caracteres."))
        if (community.isBlank()) return Result.failure(IllegalArgumentException("La comunidad es obligatoria."))
        if (role.isBlank()) return Result.failure(IllegalArgumentException("Selecciona un rol."))

        val users = store.users()
        // The duplicate check ignores case, so an email that differs only in letter case counts as
        // already taken.
        if (users.any { it.email.equals(normalizedEmail, ignoreCase = true) }) {
            return Result.failure(IllegalArgumentException("Ya existe un usuario con ese correo."))
        }

        val now = System.currentTimeMillis()
        val salt = randomSalt()
        val user = UserEntity(
            id = nextId(users.map { it.id }),
            fullName = fullName.trim(),
            email = normalizedEmail,
            passwordHash = hashPassword(password, salt),
            passwordSalt = salt,
            community = community.trim(),
            role = role,
            phone = phone?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = now,
            updatedAt = now
        )
        // Saving the new user and then setting its id as current means a successful registration
        // also logs the user in.
        store.saveUsers(users + user)
        store.setCurrentUserId(user.id)
        return Result.success(user)
    }

    /** Valida credenciales y abre una sesion persistida para el usuario encontrado. */
    fun login(email: String, password: String): Result<UserEntity> {
        // Only trimming is done here; the ignoreCase match still finds emails that were stored
        // lowercased at registration.
        val user = store.users().firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
            ?: return Result.failure(IllegalArgumentException("Usuario no encontrado."))
        // The stored salt reproduces the exact "salt:password" input, so a correct password yields
        // an identical hex string.
        return if (hashPassword(password, user.passwordSalt) == user.passwordHash) {
            store.setCurrentUserId(user.id)
            Result.success(user)
        } else {
            Result.failure(IllegalArgumentException("Contrasena incorrecta."))
        }
    }

    /** Actualiza solo los datos editables del perfil sin alterar credenciales. */
    fun updateProfile(fullName: String, community: String, role: String, phone: String?): Result<UserEntity> {
        val current = currentUser() ?: return Result.failure(IllegalStateException("No hay sesión activa."))
        if (fullName.isBlank() || community.isBlank() || role.isBlank()) {
            return Result.failure(IllegalArgumentException("Nombre, comunidad y rol son obligatorios."))
        }
        // copy leaves id, email, passwordHash, passwordSalt and createdAt unchanged, so the user's
        // login credentials stay valid.
        val updated = current.copy(
            fullName = fullName.trim(),
            community = community.trim(),
            role = role,
            phone = phone?.trim()?.takeIf { it.isNotEmpty() },
            updatedAt = System.currentTimeMillis()
        )
        // The list keeps its original order, and only the entry with the same id is replaced.
        val users = store.users().map { if (it.id == updated.id) updated else it }
        store.saveUsers(users)
        return Result.success(updated)
    }

    /** Cierra la sesion sin borrar la cuenta local. */
    fun logout() = store.clearSession()

    /** Genera un salt aleatorio codificado en hexadecimal para cada contrasena. */
    private fun randomSalt(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Each byte formats as exactly two lowercase hex digits (for example -1 becomes "ff"), so
        // 16 bytes give a 32-character salt.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Calcula SHA-256 sobre salt + password para evitar contrasenas en claro. */
    private fun hashPassword(password: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The 32-byte SHA-256 digest becomes a 64-character lowercase hex string.
        return digest.digest("$salt:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
