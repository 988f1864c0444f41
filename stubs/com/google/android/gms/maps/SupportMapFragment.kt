// Stand-in for play-services-maps' SupportMapFragment: the real one renders through the Google Play
// services app, which this host lacks. This one is a plain androidx Fragment with an empty view;
// getMapAsync calls back on the main thread with one GoogleMap per fragment, which keeps what it is
// given and draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onMapReady(map ?: GoogleMap(requireContext().applicationContext).also { map = it })
        }
    }
}
