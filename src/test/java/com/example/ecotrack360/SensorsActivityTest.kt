/*
 * Tests the sensor screen with Robolectric's fake sensor manager. A light sensor and an
 * accelerometer are registered before launch, readings are pushed to the activity's listeners, and
 * the status texts and counters are checked. The report buttons must store a dark-zone report with
 * the lux value and a motion report with the motion flag set.
 */
package com.example.ecotrack360

import android.hardware.Sensor
import android.hardware.SensorManager
import com.example.ecotrack360.data.EnvironmentalReportRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class SensorsActivityTest {
    private val manager get() = app.getSystemService(SensorManager::class.java)!!

    /**
     * getDefaultSensor finds only sensors added through the shadow, so the !! fails for a type no
     * test registered.
     */
    private fun send(type: Int, vararg values: Float) = shadowOf(manager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type)!!).setValues(values).setTimestamp(1L).build()
    )

    @Test
    fun lightAndRouteReadingsMakeReports() {
        val user = signUp()
        // Robolectric's sensor manager starts with no sensors, and these must exist before launch
        // for the activity to find them.
        listOf(Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER).forEach { shadowOf(manager).addSensor(ShadowSensor.newInstance(it)) }
        val screen = launch<SensorsActivity>().get()
        // A reading of 0, 0, 9.81 is gravity alone on the z axis, which must show as no movement.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        send(Sensor.TYPE_LIGHT, 5f)
        assertTrue(screen.texts().containsAll(listOf("Luz ambiental: 5.0 lux", "Estado: Zona con poca iluminacion", "Estado: Sin movimiento")))
        screen.tap("Crear reporte de zona oscura")
        val dark = EnvironmentalReportRepository(app).byUser(user.id).single()
        assertEquals(listOf("ZONA_OSCURA", 5.0, "SENSOR"), listOf(dark.reportType, dark.lightLevel, dark.source))

        screen.tap("Iniciar recorrido")
        // Each jolt has magnitude about 40.3, the square root of 900 + 625 + 100. Two identical
        // readings after starting the route count as one brusque event.
        send(Sensor.TYPE_ACCELEROMETER, 30f, 25f, 10f)
        send(Sensor.TYPE_ACCELEROMETER, 30f, 25f, 10f)
        assertTrue(screen.texts().containsAll(listOf("Estado: Movimiento brusco", "Eventos bruscos: 1")))
        // The simulate button adds one event on its own, giving 2.
        screen.tap("Simular evento")
        assertTrue(screen.texts().contains("Eventos bruscos: 2"))
        screen.tap("Crear reporte por movimiento brusco")
        assertTrue(EnvironmentalReportRepository(app).byUser(user.id).single { it.reportType == "OTRO" }.motionDetected)
    }
}
