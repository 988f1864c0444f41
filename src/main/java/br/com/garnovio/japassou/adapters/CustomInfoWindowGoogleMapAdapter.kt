/*
 * Supplies the contents of a Google Maps marker info window from the InfoWindowData kept in the
 * marker's tag. getInfoWindow returns null, so the map keeps its default frame and calls
 * getInfoContents. That method inflates a new layout on every call, sets the line text, and shows
 * the speed, hour, direction and address rows only when their values pass a check. A marker
 * without a tag also gets null, so the map falls back to its default contents.
 */
package br.com.garnovio.japassou.adapters

import android.content.Context
import android.view.View
import android.widget.TextView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.models.InfoWindowData
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import pyxis.uzuki.live.richutilskt.utils.inflate
import kotlin.math.roundToInt

class CustomInfoWindowGoogleMapAdapter(val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    override fun getInfoContents(marker: Marker?): View? {
        val view = context.inflate(R.layout.dialog_infowindow)

        if (marker != null && marker.tag != null) {

            // The tag must hold an InfoWindowData; the cast throws for any other type.
            val infoWindowData = marker.tag as InfoWindowData

            view.findViewById<TextView>(R.id.dialog_infowindow_line).apply {
                text = infoWindowData.linha
            }

            view.findViewById<TextView>(R.id.dialog_infowindow_velocity).apply {
                // The row starts hidden and is shown only for speeds from 0.1 to 25.0. The value
                // is multiplied by 3.6 and labelled km/h, so 10.0 gives "~36km/h" and 30.0 stays
                // hidden.
                hide()
                if (infoWindowData.velocity >= 0.1 && infoWindowData.velocity <= 25.0) {
                    show()
                    text = "~" + (infoWindowData.velocity * 3.6).roundToInt() + "km/h"
                }
            }

            view.findViewById<TextView>(R.id.dialog_infowindow_hour).apply {
                hide()
                // An empty hora keeps this row hidden; the same hide-then-show rule applies to
                // sentido below.
                if (infoWindowData.hora.length > 0) {
                    show()
                    text = infoWindowData.hora
                }
            }

            view.findViewById<TextView>(R.id.dialog_infowindow_direction).apply {
                hide()
                if (infoWindowData.sentido.length > 0) {
                    show()
                    text = infoWindowData.sentido
                }
            }

            // The address and its separator view start hidden and are shown together only when
            // endereco is non-empty, with the text passed through asHtml.
            view.findViewById<TextView>(R.id.dialog_infowindow_address).apply {
                hide()
            }

            view.findViewById<View>(R.id.dialog_infowindow_view).apply {
                hide()
            }

            if (infoWindowData.endereco.length > 0) {
                view.findViewById<TextView>(R.id.dialog_infowindow_address).apply {
                    show()
                    view.findViewById<View>(R.id.dialog_infowindow_view).show()
                    text = infoWindowData.endereco.asHtml()
                }
            }

            return view

        } else {
            return null
        }

    }
}
