package com.example.ecotrack360.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.ecotrack360.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Views are built in code (there are no layouts). Each helper has a context-first form; the
 * Activity-receiver forms hand on to it.
 */
fun screen(context: Context, block: LinearLayout.() -> Unit): View {
    val column = column(context).apply { setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16)) }
    column.block()
    return ScrollView(context).apply { setBackgroundColor(color(context, R.color.eco_background)); addView(column) }
}

fun Activity.screen(block: LinearLayout.() -> Unit) = screen(this, block)

fun card(context: Context, block: LinearLayout.() -> Unit): LinearLayout = surface(context, R.color.eco_surface).apply(block)

fun Activity.card(block: LinearLayout.() -> Unit) = card(this, block)

fun LinearLayout.add(view: View) = addView(view)

fun title(context: Context, text: String) = text(context, text, 24f, R.color.eco_text, Typeface.BOLD)

fun Activity.title(text: String) = title(this, text)

fun subtitle(context: Context, text: String) = text(context, text, 15f, R.color.eco_text_secondary, Typeface.NORMAL)

fun Activity.subtitle(text: String) = subtitle(this, text)

fun sectionTitle(context: Context, text: String) = text(context, text, 18f, R.color.eco_text, Typeface.BOLD)

fun Activity.sectionTitle(text: String) = sectionTitle(this, text)

fun emptyState(context: Context, text: String) = text(context, text, 15f, R.color.eco_text_secondary, Typeface.ITALIC)

fun Activity.emptyState(text: String) = emptyState(this, text)

fun button(context: Context, text: String, onClick: () -> Unit) = Button(context).apply {
    this.text = text
    isAllCaps = false
    setTextColor(color(context, R.color.white))
    background = rounded(context, color(context, R.color.eco_green))
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(context, 6), 0, dp(context, 6)) }
    setOnClickListener { onClick() }
}

fun Activity.button(text: String, onClick: () -> Unit) = button(this, text, onClick)

fun input(context: Context, hint: String, value: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT) = EditText(context).apply {
    this.hint = hint
    this.inputType = inputType
    setText(value)
    setTextColor(color(context, R.color.eco_text))
}

fun Activity.input(hint: String, value: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT) = input(this, hint, value, inputType)

fun Activity.spinner(items: List<String>, selected: String? = null) = Spinner(this).apply {
    adapter = ArrayAdapter(this@spinner, android.R.layout.simple_spinner_dropdown_item, items)
    items.indexOf(selected).takeIf { it >= 0 }?.let { setSelection(it) }
}

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

fun Activity.toast(text: String) = toast(this, text)

fun confirm(context: Context, title: String, message: String, onConfirm: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Confirmar") { _, _ -> onConfirm() }
        .setNegativeButton("Cancelar", null)
        .show()
}

fun Activity.confirm(title: String, message: String, onConfirm: () -> Unit) = confirm(this, title, message, onConfirm)

fun Activity.actionCard(title: String, description: String, colorRes: Int, onClick: () -> Unit) = surface(this, colorRes).apply {
    addView(text(this@actionCard, title, 18f, R.color.white, Typeface.BOLD))
    addView(text(this@actionCard, description, 14f, R.color.white, Typeface.NORMAL))
    setOnClickListener { onClick() }
}

fun dateTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

@JvmName("longDateTime")
fun Long.dateTime() = dateTime(this)

private fun column(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

private fun surface(context: Context, colorRes: Int) = column(context).apply {
    background = rounded(context, color(context, colorRes))
    setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(context, 8), 0, dp(context, 8)) }
}

private fun text(context: Context, text: String, size: Float, colorRes: Int, style: Int) = TextView(context).apply {
    this.text = text
    textSize = size
    setTextColor(color(context, colorRes))
    setTypeface(typeface, style)
    setPadding(0, dp(context, 4), 0, dp(context, 4))
}

private fun rounded(context: Context, fillColor: Int) = GradientDrawable().apply {
    cornerRadius = 8 * context.resources.displayMetrics.density
    setColor(fillColor)
}

private fun color(context: Context, id: Int) = ContextCompat.getColor(context, id)

private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
