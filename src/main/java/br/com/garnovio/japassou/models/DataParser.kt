package br.com.garnovio.japassou.models

import com.google.maps.android.PolyUtil
import org.json.JSONObject

/**
 * Reads a Google Directions answer into its routes, each the list of points ("lat", "lng") of the
 * encoded polylines of its steps, leg after leg.
 */
class DataParser {

    fun parse(jObject: JSONObject): MutableList<MutableList<HashMap<String, String>>> {
        val routes = mutableListOf<MutableList<HashMap<String, String>>>()
        val jRoutes = jObject.getJSONArray("routes")
        for (i in 0 until jRoutes.length()) {
            val path = mutableListOf<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val jSteps = jLegs.getJSONObject(j).getJSONArray("steps")
                for (k in 0 until jSteps.length()) {
                    val polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points")
                    PolyUtil.decode(polyline).forEach {
                        path.add(hashMapOf("lat" to it.latitude.toString(), "lng" to it.longitude.toString()))
                    }
                }
            }
            routes.add(path)
        }
        return routes
    }
}
