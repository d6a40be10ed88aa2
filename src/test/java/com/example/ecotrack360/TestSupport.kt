/*
 * Shared helpers for the Robolectric tests. They seed a user and reports through the app's
 * repositories and start activities fully set up. They find views by walking the content view
 * tree, and tap clicks a label's nearest clickable ancestor and then runs the main looper, so
 * toasts, dialogs and posted work are done before a test checks them.
 */
package com.example.ecotrack360

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.example.ecotrack360.data.EnvironmentalReportEntity
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserEntity
import com.example.ecotrack360.data.UserRepository
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * getOrThrow turns a failed registration into an exception, so a test stops at the seeding step.
 */
fun signUp(email: String = "ana@example.com"): UserEntity =
    UserRepository(app).register("Ana Lopez", email, "secreto123", "Centro", "Ciudadano", null).getOrThrow()

/**
 * Each report gets the description "Descripcion de" plus its title, which text searches also see.
 * The function returns whatever id the repository's save gives back.
 */
fun saveReport(user: UserEntity, title: String, type: String = "BASURA", status: String = "PENDIENTE", priority: String = "MEDIA", latitude: Double? = null, longitude: Double? = null, date: Long = System.currentTimeMillis()): Long =
    EnvironmentalReportRepository(app).save(EnvironmentalReportEntity(0L, user.id, title, "Descripcion de $title", type, status, latitude, longitude, null, priority, null, false, "MANUAL", date, 0L, 0L)).getOrThrow()

/**
 * setup runs the activity through create, start, resume and visible. A null intent lets
 * Robolectric make a default one.
 */
inline fun <reified T : Activity> launch(intent: android.content.Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, intent).setup()

/**
 * Pre-order walk: the view itself comes first, then each child's subtree in child order.
 */
fun View.allViews(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun Activity.views(): List<View> = findViewById<View>(android.R.id.content)!!.allViews()

/**
 * EditTexts and Buttons are TextViews too, so their text is included.
 */
fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * first throws NoSuchElementException when no field has this hint.
 */
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint == hint }

fun Activity.spinners(): List<Spinner> = views().filterIsInstance<Spinner>()

/** Taps the view that shows [label] (or the card holding it), then lets the main looper run. */
fun Activity.tap(label: String, index: Int = 0) {
    // EditTexts are skipped so typed text cannot pass for a label. index picks among views with
    // the same label, and an index out of range throws.
    var view = views().filter { it is TextView && it !is EditText && it.text.toString() == label }[index]
    // Climbs to the nearest ancestor with a click listener, as labels usually sit inside a
    // clickable card.
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

/** Confirms the latest AlertDialog, as a user taps its positive button. */
fun confirmDialog() {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
