/*
 * Shows the signed-in user's environmental reports and indicator readings as a column of bar-chart
 * cards. render loads the current user, that user's reports and indicators, then builds the screen
 * with the util layout builders. Each card turns the data into a label-to-number map, either by
 * counting reports per label or by taking the last eight indicator readings, and hands it to
 * BarChartView, which draws scaled bars on a fixed-height canvas.
 */
package com.example.ecotrack360

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalIndicatorDao
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.emptyState
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.title
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EnvironmentalChartsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // render runs on every onCreate, so the data is reloaded whenever the activity is
        // recreated.
        render()
    }

    private fun render() {
        val user = UserRepository(this).currentUser()
        // With no signed-in user the activity closes before any content view is set.
        if (user == null) {
            finish()
            return
        }
        val reports = EnvironmentalReportRepository(this).byUser(user.id)
        val indicators = EnvironmentalIndicatorDao(this).byUser(user.id)
        setContentView(screen(this) {
            add(title(this@EnvironmentalChartsActivity, "Estadisticas ambientales"))

            // Only a notice is added here; the cards below are still built, and each empty chart
            // draws its own message.
            if (reports.isEmpty() && indicators.isEmpty()) {
                add(emptyState(this@EnvironmentalChartsActivity, "No hay datos suficientes para mostrar estadisticas."))
            }

            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Reportes por tipo"))
                // Reports whose types map to the same label text are counted together, e.g. three
                // reports with one label give that label the value 3.
                val data = reports.groupingBy { EcoOptions.reportTypeLabel(it.reportType) }.eachCount()
                add(BarChartView(this@EnvironmentalChartsActivity, data))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Reportes por estado"))
                val data = reports.groupingBy { EcoOptions.statusLabel(it.status) }.eachCount()
                add(BarChartView(this@EnvironmentalChartsActivity, data))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Reportes por prioridad"))
                val data = reports.groupingBy { EcoOptions.priorityLabel(it.priority) }.eachCount()
                add(BarChartView(this@EnvironmentalChartsActivity, data))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Reportes por dia"))
                // The key has no year, so the same month and day in different years merge into one
                // bar; it.date is read as epoch milliseconds and formatted in the default time
                // zone.
                val data = reports.groupingBy { SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(it.date)) }.eachCount()
                add(BarChartView(this@EnvironmentalChartsActivity, data))
            })
            // Indicator charts show the last 8 readings, labelled D1..D8
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Calidad del aire"))
                // Keys D1 to D8 are distinct, so toMap drops nothing; a missing air quality value
                // is drawn as a zero-height bar.
                add(BarChartView(this@EnvironmentalChartsActivity, indicators.takeLast(8).mapIndexed { index, item -> "D${index + 1}" to (item.airQualityIndex ?: 0) }.toMap()))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Ruido ambiental"))
                // toInt truncates toward zero, so a reading of 45.9 is drawn as 45.
                add(BarChartView(this@EnvironmentalChartsActivity, indicators.takeLast(8).mapIndexed { index, item -> "D${index + 1}" to (item.noiseLevel?.toInt() ?: 0) }.toMap()))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Luz ambiental"))
                add(BarChartView(this@EnvironmentalChartsActivity, indicators.takeLast(8).mapIndexed { index, item -> "D${index + 1}" to (item.lightLevel?.toInt() ?: 0) }.toMap()))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Temperatura ambiente"))
                add(BarChartView(this@EnvironmentalChartsActivity, indicators.takeLast(8).mapIndexed { index, item -> "D${index + 1}" to (item.temperature?.toInt() ?: 0) }.toMap()))
            })
            add(card(this@EnvironmentalChartsActivity) {
                add(sectionTitle(this@EnvironmentalChartsActivity, "Humedad"))
                add(BarChartView(this@EnvironmentalChartsActivity, indicators.takeLast(8).mapIndexed { index, item -> "D${index + 1}" to (item.humidity?.toInt() ?: 0) }.toMap()))
            })
        })
    }

    /**
     * Draws one bar per map entry in the map's iteration order, scaled so the largest value
     * reaches full height.
     */
    class BarChartView(context: Context, private val values: Map<String, Int>) : android.view.View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val barColor = ContextCompat.getColor(context, R.color.eco_green)
        private val textColor = ContextCompat.getColor(context, R.color.eco_text)
        private val emptyColor = ContextCompat.getColor(context, R.color.eco_text_secondary)
        private val surfaceColor = ContextCompat.getColor(context, R.color.eco_surface)
        /**
         * Takes the width offered by the parent and always uses a height of 360 pixels, which is
         * not scaled by screen density.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 360)
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawColor(surfaceColor)
            if (values.isEmpty()) {
                paint.color = emptyColor
                paint.textSize = 34f
                canvas.drawText("No hay datos suficientes para graficar.", 24f, 170f, paint)
                return
            }
            // If every value is 0, safeMax becomes 1, which avoids dividing by zero and leaves all
            // bars flat.
            val max = values.values.maxOrNull() ?: 1
            val safeMax = max.coerceAtLeast(1)
            // Each bar is followed by a gap of half its width. For example, width 900 with 3
            // values gives bars 200 wide starting at 24, 324 and 624, and the last one ends at
            // 824.
            val barWidth = width / (values.size * 1.5f)
            var left = 24f
            // Bars grow up to 220px above a baseline at y = 280
            values.forEach { (label, value) ->
                val barHeight = (value.toFloat() / safeMax.toFloat()) * 220f
                paint.color = barColor
                canvas.drawRect(left, 280f - barHeight, left + barWidth, 280f, paint)
                paint.color = textColor
                paint.textSize = 22f
                // The value is drawn 8 pixels above the bar top, and the label is cut to 9
                // characters below the baseline.
                canvas.drawText(value.toString(), left, 280f - barHeight - 8f, paint)
                canvas.drawText(label.take(9), left, 322f, paint)
                left += barWidth * 1.5f
            }
        }
    }
}
