package com.example.ecotrack360

import android.graphics.Canvas
import android.graphics.Paint
import com.example.ecotrack360.data.EnvironmentalIndicatorDao
import com.example.ecotrack360.data.EnvironmentalIndicatorEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnvironmentalChartsActivityTest {
    /** The texts each chart draws: value then label for every bar, or its "no data" text. */
    private fun EnvironmentalChartsActivity.charts() = views().filterIsInstance<EnvironmentalChartsActivity.BarChartView>().map { chart ->
        val drawn = mutableListOf<String>()
        chart.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += text
            }
        })
        drawn
    }

    @Test
    fun chartsGroupReportsAndShowTheLastEightIndicators() {
        val user = signUp()
        saveReport(user, "Bolsas", date = 3_000L)
        saveReport(user, "Mas bolsas", status = "RESUELTO", priority = "ALTA", date = 2_000L)
        saveReport(user, "Tuberia", type = "FUGA_AGUA", priority = "ALTA", date = 1_000L)
        (1..9).forEach { day ->
            EnvironmentalIndicatorDao(app).insert(EnvironmentalIndicatorEntity(0L, user.id, day * 1_000L, day * 10, null, null, 20.5, null, null, "MANUAL", null))
        }
        val charts = launch<EnvironmentalChartsActivity>().get().charts()
        assertEquals(listOf("2", "Basura ac", "1", "Fuga de a"), charts[0])
        assertEquals(listOf("2", "Pendiente", "1", "Resuelto"), charts[1])
        assertEquals(listOf("1", "Media", "2", "Alta"), charts[2])
        assertEquals((2..9).flatMap { listOf("${it * 10}", "D${it - 1}") }, charts[4])
        assertEquals((1..8).flatMap { listOf("0", "D$it") }, charts[5])
        assertEquals("20", charts[7][0])
    }

    @Test
    fun withoutDataEveryChartSaysSo() {
        signUp()
        val screen = launch<EnvironmentalChartsActivity>().get()
        assertTrue(screen.texts().contains("No hay datos suficientes para mostrar estadisticas."))
        assertEquals(List(9) { listOf("No hay datos suficientes para graficar.") }, screen.charts())
    }
}
