// Stand-in for the Maps SDK's map-ready callback (the Maps SDK renders only through Play services).
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
