/*
 * Handles a reverse geocoding result by joining the first address's lines with newlines into the
 * info window data, then re-showing the marker's info window so the new text appears. Null or
 * empty results leave the marker untouched.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.location.Address
import android.location.Location

import br.com.garnovio.japassou.models.InfoWindowData

import com.google.android.gms.maps.model.Marker

import io.nlopez.smartlocation.OnReverseGeocodingListener

class RetrieveAddressListener(private val info: InfoWindowData, private val marker: Marker) :
    OnReverseGeocodingListener {
    override fun onAddressResolved(original: Location?, results: List<Address>?) {
        if (!results.isNullOrEmpty()) {
            val addressFragments = ArrayList<String>()
            val address = results[0]// Fetch the address lines using getAddressLine
            // The range is empty when maxAddressLineIndex is -1, which gives an empty address.
            for (i in 0..address.maxAddressLineIndex) {
                addressFragments.add(address.getAddressLine(i))
            }
            info.endereco = addressFragments.joinToString("\n")
            marker.tag = info
            marker.showInfoWindow()
        }
    }
}
