package br.com.garnovio.japassou.empresas.sogil

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.sogil.models.Parada
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.md5
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.models.CacheBase
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import khronos.Dates
import khronos.with

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

suspend fun SogilFindActivity.drawBusStopsOnMap() {
    // The cache key is per company and per schedule variant, with the variant part hashed, so each
    // variant keeps its own stop list.
    val key = app.currentCompany.nameF + "_" + ("paradas${horario.variantID}").md5()
    var stopList: List<Parada>
    if (app.cache.containsKey(key)){
        stopList = Gson().fromJson(
            app.cache[key]!!.value,
            object : TypeToken<List<Parada>>() {}.type
        )
        presenter.paradas = stopList
    }

    // Fetch again when there is no entry, when it has expired, or when no stops were loaded.
    // Because && binds tighter than ||, the empty check applies even to a fresh entry.
    if(
        app.cache[key] == null ||
        (app.cache[key] != null && app.cache[key]!!.expiresAt < Dates.today.time || presenter.paradas.isEmpty())
    ){
        presenter.retrieveParadas(horario)
        // Nothing is drawn or cached here, so the next call tries the fetch again.
        if (presenter.paradas.isEmpty()) return

        // MARK: - Making more accurate stops
        // Stops not heading in direction 1 get a small offset
        // before their coordinates are snapped to the road.
        val coordinatesSnapToRoad = mutableListOf<LatLng>()
        // This order must match the sort below: the snapped coordinates are matched back to stops
        // by index.
        presenter.paradas.sortedBy { it.sentido }.toMutableList().forEachIndexed { _, parada ->
            var deltaLatitude = 0.0
            var deltaLongitude = 0.0
            if (parada.sentido == 1) {
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop1_12dp.asDrawable()!!)
                )
            } else {
                // This builds "0.00009", so both offsets become -0.00009 degrees.
                deltaLatitude = ("0." + "9".padStart(5, '0')).toDouble() * (-1.0)
                deltaLongitude = ("0." + "9".padStart(5, '0')).toDouble() * (-1.0)
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop2_12dp.asDrawable()!!)
                )
            }
            // This changes the stop itself, so the cached coordinates are already offset and
            // snapped, and the cache branch below uses them as they are.
            parada.latitude = parada.latitude + deltaLatitude
            parada.longitude = parada.longitude + deltaLongitude
            coordinatesSnapToRoad.add(LatLng(parada.latitude, parada.longitude))
        }

        // Each coordinate is replaced by the first point returned by snap to road
        coordinatesSnapToRoad.forEachIndexed { index, it ->
            // MARK: - Snap to road means the position to be like in a road and not in the middle of houses
            coordinatesSnapToRoad[index] = withContext(Dispatchers.IO) {
                // One request per stop, and only the first returned point is kept.
                presenter.snapToRoad(mutableListOf(it))[0]
            }
        }

        // Assign the snapped lat lng to each stop and draw its marker
        presenter.paradas.sortedBy { it.sentido }.toMutableList().forEachIndexed { index, parada ->
            val lng = coordinatesSnapToRoad[index]
            parada.latitude = coordinatesSnapToRoad[index].latitude
            parada.longitude = coordinatesSnapToRoad[index].longitude
            busStopOptions.position(lng)
            val infoWindowData = InfoWindowData()
            infoWindowData.linha = "${parada.ordem}) ${parada.descricao.tlc()}"
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = parada.latitude
            infoWindowData.lng = parada.longitude
            infoWindowData.type = 1
            // Markers are added to the map on the UI thread.
            runOnUiThread {
                busStopMarker = mMap.addMarker(busStopOptions)
                busStopMarker?.tag = infoWindowData
                busStopMarkerList.add(busStopMarker!!)
            }
        }

        // MARK: - Storing stops in the cache until the end of the day 15 days ahead
        app.cache[key] = CacheBase(
            Dates.today.with(
                hour = 23,
                minute = 59,
                second = 59
            ).addDays(15).time,
            json.encodeToString(presenter.paradas)
        )
        // Persisting the cache lets it outlive this screen.
        app.settings.cache = app.cache
    } else {
        for (parada in presenter.paradas.sortedBy { it.sentido }.toMutableList()) {
            // Default icon; direction 1 replaces it.
            busStopOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop2_12dp.asDrawable()!!))
            if (parada.sentido == 1) {
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop1_12dp.asDrawable()!!)
                )
            }
            val lng = LatLng(parada.latitude, parada.longitude)
            busStopOptions.position(lng)
            val infoWindowData = InfoWindowData()
            infoWindowData.linha = "${parada.ordem}) ${parada.descricao.tlc()}"
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = parada.latitude
            infoWindowData.lng = parada.longitude
            infoWindowData.type = 1
            runOnUiThread {
                busStopMarker = mMap.addMarker(busStopOptions)
                busStopMarker?.tag = infoWindowData
                busStopMarkerList.add(busStopMarker!!)
            }
        }
    }
}

suspend fun SogilFindActivity.locationShow() {
    // first() throws if the schedule has no cars.
    val bus = horario.cars.first().id.toString()
    presenter.retrievePosition(bus)
}
