// Stand-in for the Maps SDK's map fragment (its renderer needs Play services): a plain empty view
// that hands its GoogleMap to the callback once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callbacks.forEach { it.onMapReady(map) }
        callbacks.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        // Synchronous once the view exists; the real call is asynchronous.
        if (view != null) callback.onMapReady(map) else callbacks += callback
    }

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }
}
