// Stand-in for Google Play services' availability check (the Play services app is not on these
// machines): it reports the services as present, so the project's own checks decide the rest.
package com.google.android.gms.common

import android.app.Activity
import android.app.Dialog
import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
}

class GoogleApiAvailability private constructor() {
    /**
     * Always SUCCESS, unlike the real device check.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    fun isUserResolvableError(status: Int): Boolean = false

    fun getErrorDialog(activity: Activity, status: Int, requestCode: Int): Dialog? = null

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
