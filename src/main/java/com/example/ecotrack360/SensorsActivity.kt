/*
 * Reads the device's light sensor and accelerometer while the screen is in the foreground, and
 * rebuilds a view in code that shows the readings with a light status and a movement status.
 * Listeners are registered in onResume and removed in onPause. onSensorChanged writes the latest
 * values into fields that render reads. A button starts a route by storing a start time; while
 * that time is nonzero, accelerometer spikes above 25 count as strong events at most once every
 * ten seconds. Two buttons save pending sensor-sourced reports for the current user, and close the
 * screen if there is none.
 */
package com.example.ecotrack360

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.ecotrack360.data.EnvironmentalReportEntity
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The activity itself is the listener for both sensors, so a single onSensorChanged tells them
 * apart by sensor type.
 */
class SensorsActivity : AppCompatActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    /**
     * Stays null until the first light reading, and for good on a device without a light sensor,
     * which render shows as unavailable.
     */
    private var lightLux: Double? = null
    private var accelX = 0.0
    private var accelY = 0.0
    private var accelZ = 0.0
    private var magnitude = 0.0
    private var movementDetected = false
    /**
     * Zero means no route is running; any other value is the start time in milliseconds, used both
     * as that flag and by routeDuration.
     */
    private var routeStartedAt = 0L
    private var strongEvents = 0
    /**
     * Starts at zero, so the first strong event of a route always passes the cooldown check,
     * because now minus zero far exceeds ten seconds.
     */
    private var lastStrongEventAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before render runs and before onResume uses it, since the field is lateinit.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        render()
    }

    override fun onResume() {
        super.onResume()

        // getDefaultSensor returns null when the device lacks the sensor; then no listener is
        // registered and the matching fields keep their defaults.
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()
        // Passing only the listener removes both registrations at once; onResume registers them
        // again.
        sensorManager.unregisterListener(this)
    }

    /**
     * Each call builds the whole view tree and replaces the content, so buttons and their click
     * handlers are created again on every redraw.
     */
    private fun render() {
        val lux = lightLux
        val lightStatus = when {
            lux == null -> "Sensor de luz no disponible."
            // The comparison is strict, so 19.9 lux counts as poorly lit and 20.0 lux as adequate.
            lux < 20.0 -> "Zona con poca iluminacion"
            else -> "Iluminacion adecuada"
        }

        // The comparisons are strict: a magnitude of 30 reads as sudden, 5 as movement, and
        // exactly 2.0 as no movement.
        val movementStatus = when {
            magnitude > 25.0 -> "Movimiento brusco"
            magnitude > 2.0 -> "Movimiento detectado"
            else -> "Sin movimiento"
        }

        setContentView(
            screen {
                add(title("Sensores ambientales"))

                add(
                    subtitle(
                        "EcoTrack 360 utiliza sensores del dispositivo para apoyar reportes ambientales. " +
                            "El sensor de luz ayuda a detectar zonas oscuras y el acelerometro puede apoyar recorridos de inspeccion."
                    )
                )

                add(
                    card {
                        add(sectionTitle("Luz ambiental"))
                        // One decimal place, so 12.345 shows as 12.3 lux; with no reading the text
                        // says sin lectura.
                        add(subtitle("Luz ambiental: ${lux?.let { "%.1f lux".format(it) } ?: "sin lectura"}"))
                        add(subtitle("Estado: $lightStatus"))

                        if (lux != null && lux < 20.0) {
                            add(subtitle("Zona con baja iluminacion. Puedes crear un reporte de luminaria apagada o zona oscura."))
                        }

                        // The button appears whatever the reading, and the saved report carries
                        // the current lightLux, which may be null.
                        add(button("Crear reporte de zona oscura") { createLightReport() })
                    }
                )

                add(
                    card {
                        add(sectionTitle("Recorrido ambiental"))
                        add(subtitle("X: %.2f | Y: %.2f | Z: %.2f".format(accelX, accelY, accelZ)))
                        add(subtitle("Magnitud: %.2f".format(magnitude)))
                        add(subtitle("Estado: $movementStatus"))
                        // The duration is computed when the view is built, so the shown seconds
                        // only advance when something calls render.
                        add(subtitle("Duracion recorrido: ${routeDuration()} s"))
                        add(subtitle("Eventos bruscos: $strongEvents"))

                        add(
                            button(if (routeStartedAt == 0L) "Iniciar recorrido" else "Detener recorrido") {
                                if (routeStartedAt == 0L) {
                                    routeStartedAt = System.currentTimeMillis()
                                    // Starting clears the counter and the cooldown time, so
                                    // nothing from an earlier route carries over.
                                    strongEvents = 0
                                    movementDetected = false
                                    lastStrongEventAt = 0L
                                    toast("Recorrido ambiental iniciado.")
                                } else {
                                    // Stopping only clears the start time, so the event count
                                    // stays on screen until the next start.
                                    routeStartedAt = 0L
                                    toast("Recorrido ambiental detenido.")
                                }
                                render()
                            }
                        )

                        add(
                            button("Simular evento") {
                                // Counts an event without checking that a route is running or the
                                // cooldown, and leaves lastStrongEventAt unchanged.
                                strongEvents++
                                movementDetected = true
                                toast("Movimiento brusco detectado durante el recorrido.")
                                render()
                            }
                        )

                        add(button("Crear reporte por movimiento brusco") { createMotionReport() })
                    }
                )
            }
        )
    }

    private fun createLightReport() {
        // With no current user the activity finishes, and the return skips the save.
        val user = UserRepository(this).currentUser() ?: run {
            finish()
            return
        }

        val now = System.currentTimeMillis()

        // The outcome is handled through onSuccess and onFailure, and a failure's message is shown
        // in a toast.
        EnvironmentalReportRepository(this).save(
            EnvironmentalReportEntity(
                0L,
                user.id,
                "Zona con baja iluminacion",
                "El sensor de luz detecto poca iluminacion.",
                "ZONA_OSCURA",
                "PENDIENTE",
                null,
                null,
                null,
                "MEDIA",
                lightLux,
                false,
                "SENSOR",
                now,
                now,
                now
            )
        ).onSuccess {
            toast("Reporte de zona oscura creado.")
        }.onFailure {
            toast("No se pudo crear el reporte: ${it.message}")
        }
    }

    private fun createMotionReport() {
        val user = UserRepository(this).currentUser() ?: run {
            finish()
            return
        }

        val now = System.currentTimeMillis()

        // The arguments are positional and match the light report except for the title,
        // description and type, a null where that report passes lightLux, and true in place of
        // false.
        EnvironmentalReportRepository(this).save(
            EnvironmentalReportEntity(
                0L,
                user.id,
                "Evento detectado durante recorrido",
                "El acelerometro detecto un movimiento brusco durante una inspeccion ambiental.",
                "OTRO",
                "PENDIENTE",
                null,
                null,
                null,
                "MEDIA",
                null,
                true,
                "SENSOR",
                now,
                now,
                now
            )
        ).onSuccess {
            toast("Reporte de recorrido creado.")
        }.onFailure {
            toast("No se pudo crear el reporte: ${it.message}")
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_LIGHT -> {
                // For the light sensor, values[0] is the ambient illuminance in lux.
                lightLux = event.values[0].toDouble()
                render()
            }

            Sensor.TYPE_ACCELEROMETER -> {
                accelX = event.values[0].toDouble()
                accelY = event.values[1].toDouble()
                accelZ = event.values[2].toDouble()
                // Magnitude is the movement beyond gravity, so a device at rest reads about 0 and
                // shows "Sin movimiento". For example, x=0, y=0, z=9.81 gives 0, and x=30, y=15,
                // z=5 gives about 24.1 above gravity, just short of strong.
                magnitude = abs(sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ) - SensorManager.GRAVITY_EARTH)

                val now = System.currentTimeMillis()

                // All three must hold: a route running, a magnitude strictly above 25, and ten
                // seconds since the last counted event. For example, spikes 6000 ms apart count
                // only once, while a spike 10,000 ms later counts again.
                if (
                    routeStartedAt > 0L &&
                    magnitude > 25.0 &&
                    (now - lastStrongEventAt) >= STRONG_EVENT_COOLDOWN_MS
                ) {
                    lastStrongEventAt = now
                    strongEvents++
                    movementDetected = true
                    toast("Movimiento brusco detectado durante el recorrido.")
                    // Only strong events and light readings trigger render(). Ordinary
                    // accelerometer readings update the fields without redrawing, so the shown
                    // axes and duration can lag until the next render.
                    render()
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored; readings are used as they arrive.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No se requiere acción especial.
    }

    private fun routeDuration(): Long {
        return if (routeStartedAt == 0L) {
            0L
        } else {
            (System.currentTimeMillis() - routeStartedAt) / 1000
        }
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two counted strong events in onSensorChanged.
         */
        private const val STRONG_EVENT_COOLDOWN_MS = 10_000L
    }
}
