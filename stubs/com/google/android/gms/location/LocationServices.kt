// Stand-in for Play services' fused location provider (the Play services app is not on these
// machines): it hands on to Android's LocationManager, GPS first, then network.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    /** A missing permission reaches the failure listener as a SecurityException. */
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() = Task(runCatching {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Reads GPS, then network; the real client fuses providers.
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        })
}
