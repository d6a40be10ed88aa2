package com.example.ecotrack360

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsLoginThenDashboard() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val login = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Screen: " + login.texts())
        assertTrue(login.texts().contains("Acceso ciudadano"))

        signUp()
        val dashboard = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Screen: " + dashboard.texts())
        assertTrue(dashboard.texts().any { it.startsWith("Hola, Ana Lopez.") })
    }
}
