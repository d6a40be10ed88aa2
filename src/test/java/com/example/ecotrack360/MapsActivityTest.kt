package com.example.ecotrack360

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    private fun MapsActivity.map(): GoogleMap {
        var ready: GoogleMap? = null
        (supportFragmentManager.findFragmentById(10_360) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                ready = map
            }
        })
        return ready!!
    }

    @Test
    fun markersNearbyRouteAndClear() {
        // Step n lies n times 0.01 degrees north of the fake fix, from 19.50 for step 10 down to
        // 19.40 for step 0. Dates run from 90 to 100, so the nearest report is also the newest.
        val user = signUp()
        // Saved farthest first and newest last, so the stored order is not the distance order.
        (10 downTo 0).forEach { step ->
            saveReport(user, "Reporte $step", status = "PENDIENTE", priority = if (step == 0) "URGENTE" else "MEDIA", latitude = 19.40 + step * 0.01, longitude = -99.10, date = 100L - step)
        }
        // This report has no coordinates, so it gets no marker: 11 markers, not 12.
        saveReport(user, "Sin coordenadas")
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The activity needs this metadata key. Without it the second test shows it attaches no
        // map.
        packageInfo.applicationInfo!!.metaData = (packageInfo.applicationInfo!!.metaData ?: Bundle()).apply { putString("com.google.android.geo.API_KEY", "clave-de-prueba") }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix sits exactly on Reporte 0, so the distances are 0, 0.01, 0.02 degrees and so on.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 19.40; longitude = -99.10 })

        val maps = launch<MapsActivity>().get()
        val map = maps.map()
        assertEquals(11, map.markers.size)
        assertTrue(maps.texts().contains("Mostrando 11 reportes ambientales con marcadores."))
        // Urgent wins over status: the urgent pending report is red, the others pending yellow.
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.markers.first { it.title!!.startsWith("Reporte 0 ") }.icon!!.hue)
        // The trailing space in the prefix keeps "Reporte 1 " from also matching Reporte 10.
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, map.markers.first { it.title!!.startsWith("Reporte 1 ") }.icon!!.hue)

        maps.tap("Reportes cercanos")
        // Only Reporte 0 to 9 remain, in ascending distance from the fix. Reporte 10, 0.10 degrees
        // north, is dropped, and each title carries the status label in brackets.
        assertEquals((0..9).map { "Reporte $it (Pendiente)" }, map.markers.map { it.title })

        // The marker at index 1 after the nearby list is Reporte 1 at 19.41. Selecting it makes
        // the route intent carry q=19.41,-99.1 and the URL-encoded title.
        map.markerClickListener!!.onMarkerClick(map.markers[1])
        maps.tap("Trazar ruta")
        assertTrue(shadowOf(maps).nextStartedActivity.data.toString().startsWith("google.navigation:q=19.41,-99.1(Reporte%201"))

        maps.tap("Limpiar mapa")
        assertTrue(map.markers.isEmpty())
        // Clearing also drops the selected marker, so a route now asks for a marker first.
        maps.tap("Trazar ruta")
        assertEquals("Selecciona primero un marcador de reporte.", latestToast())
    }

    @Test
    fun withoutAnApiKeyNoMapIsAttached() {
        signUp()
        val maps = launch<MapsActivity>().get()
        assertTrue(maps.texts().first().startsWith("Falta configurar una API key valida de Google Maps."))
        assertNull(maps.supportFragmentManager.findFragmentById(10_360))
    }
}
