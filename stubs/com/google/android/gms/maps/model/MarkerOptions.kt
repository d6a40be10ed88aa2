// Stand-ins for the Maps SDK's marker model (its renderer needs Play services): plain values that
// keep what the app sets.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * Unlike the Maps SDK's opaque BitmapDescriptor, this stub keeps the hue readable so tests can
 * compare colours.
 */
class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_ORANGE = 30f
    const val HUE_YELLOW = 60f
    const val HUE_GREEN = 120f
    const val HUE_AZURE = 210f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(value: LatLng) = apply { position = value }
    fun title(value: String?) = apply { title = value }
    fun snippet(value: String?) = apply { snippet = value }
    fun icon(value: BitmapDescriptor?) = apply { icon = value }
}

class Marker(val position: LatLng?, val title: String?, val snippet: String?, val icon: BitmapDescriptor?) {
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }
}
