/*
 * Builds a multipart email with a plain-text summary of a user's environmental reports and
 * evidences plus an Excel attachment, then sends it through a hand-driven SMTP conversation.
 * sendEnvironmentalReport checks its inputs, loads data through the two DAOs, assembles the MIME
 * text and drives SmtpSession through a fixed command sequence. Every failure is a thrown
 * exception that runCatching turns into Result.failure. SmtpSession owns one TLS socket and pairs
 * each written command with a check of the three-digit reply, so commands must be sent in protocol
 * order.
 */
package com.example.ecotrack360.data

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLSocketFactory

/**
 * Sender address, used in the From header, as the AUTH LOGIN username and in MAIL FROM.
 */
private const val SMTP_EMAIL = "ecotrack.sender@mail.example"
private const val SMTP_APP_PASSWORD = "YOUR_SMTP_APP_PASSWORD"

class EcoSmtpMailer(private val context: Context) {
    fun sendEnvironmentalReport(user: UserEntity, destination: String, attachment: File): Result<Unit> = runCatching {
        // A failed check throws IllegalStateException, which runCatching returns as a failed
        // Result instead of propagating.
        check(SMTP_EMAIL.isNotBlank() && SMTP_APP_PASSWORD.isNotBlank()) { "Configura SMTP_EMAIL y SMTP_APP_PASSWORD antes de enviar reportes." }
        check(attachment.exists() && attachment.length() > 0) { "El Excel adjunto no existe o esta vacio." }
        val reports = EnvironmentalReportDao(context).getReportsByUser(user.id)
        val evidences = EnvironmentalEvidenceDao(context).byUser(user.id)
        val from = SMTP_EMAIL
        // A blank destination falls back to the user's own address.
        val to = destination.ifBlank { user.email }
        // Rejecting CR, LF and other control characters stops the address from adding header lines
        // after To or extra commands after RCPT TO.
        check(to.none { it == '\r' || it == '\n' || it.isISOControl() }) { "El correo de destino no es valido." }
        // The same boundary opens each part and, with a trailing "--", closes the message.
        val boundary = "EcoTrackBoundary${System.currentTimeMillis()}"
        val subject = "Reporte ambiental EcoTrack 360"
        val body = buildBody(user, reports, evidences)
        val message = buildString {
            append("From: EcoTrack 360 <$from>\r\n")
            append("To: $to\r\n")
            append("Subject: $subject\r\n")
            append("MIME-Version: 1.0\r\n")
            append("Content-Type: multipart/mixed; boundary=\"$boundary\"\r\n\r\n")
            append("--$boundary\r\n")
            append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            append(body).append("\r\n")
            append("--$boundary\r\n")
            append("Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet; name=\"${attachment.name}\"\r\n")
            append("Content-Transfer-Encoding: base64\r\n")
            append("Content-Disposition: attachment; filename=\"${attachment.name}\"\r\n\r\n")
            // The unwrapped base64 text is cut into 76-character lines joined by CRLF; for example
            // 114 bytes encode to 152 characters, giving two lines.
            append(Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP).chunked(76).joinToString("\r\n"))
            append("\r\n--$boundary--\r\n")
        }
        // Port 465 opens TLS at connect time, so no STARTTLS step follows EHLO. Host and port can be
        // pointed at another server with the ecotrack.smtp.host and ecotrack.smtp.port settings.
        SmtpSession(System.getProperty("ecotrack.smtp.host", "smtp.gmail.com"), Integer.getInteger("ecotrack.smtp.port", 465)).use { smtp ->
            smtp.expect(220)
            smtp.command("EHLO ecotrack.local", 250)
            smtp.command("AUTH LOGIN", 334)
            // AUTH LOGIN takes the base64 username and then the password, each after a 334 prompt;
            // 235 confirms the login.
            smtp.command(Base64.encodeToString(from.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), 334)
            smtp.command(Base64.encodeToString(SMTP_APP_PASSWORD.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), 235)
            smtp.command("MAIL FROM:<$from>", 250)
            smtp.command("RCPT TO:<$to>", 250)
            smtp.command("DATA", 354)
            // A period at the start of any line is doubled so the server does not read it as end
            // of data; the appended CRLF and period, plus the CRLF added by write, form the
            // closing "." line.
            smtp.write(message.replace("\n.", "\n..") + "\r\n.")
            smtp.expect(250)
            smtp.command("QUIT", 221)
        }
    }

    private fun buildBody(user: UserEntity, reports: List<EnvironmentalReportEntity>, evidences: List<EnvironmentalEvidenceEntity>): String {
        // Dates use the device's default locale and time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // Only the first five reports, in the order the DAO returns them, are listed; an empty
        // list joins to an empty string, so the placeholder line is used.
        val latest = reports.take(5).joinToString("\n") {
            "- ${format.format(Date(it.date))}: ${it.title} (${EcoOptions.statusLabel(it.status)}, ${EcoOptions.priorityLabel(it.priority)})"
        }.ifBlank { "- Sin reportes registrados." }
        return """
Reporte ambiental EcoTrack 360

Usuario: ${user.fullName}
Correo: ${user.email}
Comunidad: ${user.community}
Rol: ${user.role}

Total de reportes: ${reports.size}
Reportes pendientes: ${reports.count { it.status == "PENDIENTE" }}
Reportes en revision: ${reports.count { it.status == "EN_REVISION" }}
Reportes resueltos: ${reports.count { it.status == "RESUELTO" }}
Evidencias registradas: ${evidences.size}

Ultimos reportes:
$latest

Se adjunta el archivo Excel generado desde la app.
        """.trimIndent()
    }

    private class SmtpSession(host: String, port: Int) : AutoCloseable {
        /**
         * The socket is encrypted from its first byte; the reader and writer use the platform
         * default charset.
         */
        private val socket = SSLSocketFactory.getDefault().createSocket(host, port)
        private val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        private val writer = OutputStreamWriter(socket.getOutputStream())
        fun command(text: String, expected: Int) { write(text); expect(expected) }
        fun write(text: String) { writer.write(text + "\r\n"); writer.flush() }
        fun expect(expected: Int) {
            val line = reader.readLine() ?: error("Respuesta SMTP vacia.")
            // The code is the first three characters, so a reply such as "535 ..." yields 535 and
            // fails the check with that code in the message.
            val code = line.take(3).toIntOrNull() ?: error("Respuesta SMTP invalida.")
            check(code == expected) { "SMTP respondio $code." }
            // Skip the continuation lines of a multi-line reply ("250-...").
            while (line.length > 3 && line[3] == '-') {
                val next = reader.readLine() ?: break
                // The last line of the reply, such as "250 OK", is read and then fails the dash
                // test, so it is consumed before the next command.
                if (!next.startsWith("$expected-")) break
            }
        }
        /**
         * use calls this even when a step throws, so the connection is released on failure.
         */
        override fun close() { socket.close() }
    }
}
