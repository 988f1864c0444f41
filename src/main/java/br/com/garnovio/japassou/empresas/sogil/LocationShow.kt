/*
 * Fetches the vehicle positions off the main thread and places a marker for the first one. Its
 * info window holds the line label, the coordinates, the distance along the route and a speed
 * estimate. Every exit path hides the progress indicator and restarts countDownTimer, whether or
 * not a marker was placed. The camera moves only for the first marker shown.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.location.Location

import br.com.garnovio.japassou.models.InfoWindowData

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SogilFindActivity.locationShowCoroutine() {

    withContext(Dispatchers.IO) {
        loadPositions();
    }

    if (presenter.positions.isEmpty()) {
        progressHide();
        countDownTimer.start();
        return;
    }

    // A null latitude or longitude here throws NullPointerException.
    val pos = presenter.positions.first()

    val list = mutableListOf(LatLng(pos.lat!!, pos.lng!!))

    // Only positions with both coordinates negative are shown
    if (list.isEmpty() || pos.lat!! >= 0.0 || pos.lng!! >= 0.0) {
        progressHide();
        countDownTimer.start();
        return;
    }

    val data = InfoWindowData()
    data.linha = horario.signpost + " (" + horario.variantID + " :: " + horario.cars[0]!!.text + ")"
    data.hora = horario.hour
    data.endereco = "${list[0].latitude}, ${list[0].longitude}" + "    clique aqui"
    data.lat = list[0].latitude
    data.lng = list[0].longitude
    data.type = 0
    data.sentido = "..."

    val distanceFromStart = getDistanceFromRouteStart(data, 100.0)

    if (kmRoute > 0.0) {
        data.endereco = "${distanceFromStart.roundToInt()}m<br>" + "${data.endereco}"
    }

    // Speed is computed only when the previous latitude is non-zero and differs from the current
    // one. The metres between the two points are divided by 20, so 300 m gives 15.
    if (data.previousLat != 0.0 && data.previousLat != data.lat) {
        val startPoint = Location("loc");
        startPoint.latitude = data.lat;
        startPoint.longitude = data.lng;

        val endPoint = Location("distance");
        endPoint.latitude = data.previousLat;
        endPoint.longitude = data.previousLng;

        val distance = startPoint.distanceTo(endPoint);
        data.velocity = distance.toDouble() / 20;
    }

    val latLng = LatLng(list[0].latitude, list[0].longitude)

    markerOptions.position(latLng)
    // A new marker is added on every call.
    currLocationMarker = mMap.addMarker(markerOptions);
    currLocationMarker?.tag = data;
    currLocationMarker?.showInfoWindow()

    if (firstTime) {
        val cameraPosition = CameraPosition.Builder().target(latLng).zoom(15f).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        firstTime = false;
    }

    progressHide();
    countDownTimer.start();
}
