// Stand-in for the Maps SDK's GoogleMap (its renderer needs Play services): it keeps what the app
// sets on it, the markers, the click listener, the settings and the last camera update, and draws
// nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    /**
     * Test-only list; the real GoogleMap exposes no marker list.
     */
    val markers = mutableListOf<Marker>()
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var cameraUpdate: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions): Marker? = Marker(options.position, options.title, options.snippet, options.icon).also { markers += it }

    fun clear() = markers.clear()

    fun animateCamera(update: CameraUpdate) {
        cameraUpdate = update
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }
}

class UiSettings {
    var isZoomControlsEnabled = false
    var isMapToolbarEnabled = false
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(target, zoom)
}
