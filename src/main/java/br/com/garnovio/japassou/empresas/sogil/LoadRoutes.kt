/*
 * Fetches the tracks for the schedule's variant off the main thread, splits the matching track
 * into BC and CB legs, appends and measures each non-empty leg, then draws both legs and shows the
 * vehicle position.
 */
package br.com.garnovio.japassou.empresas.sogil

import br.com.garnovio.japassou.models.backend.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SogilFindActivity.loadRoutes() {
    withContext(Dispatchers.IO) {
        presenter.retrieveTrilhas(horario.variantID)
    }

    var trilha: Track? = null

    for (t in presenter.trilhas) {
        if (t.variantID == horario.variantID) {
            trilha = t
            break
        }
    }

    // With no track for the variant, nothing is drawn and locationShow is not called.
    if (trilha != null) {
        val fullTrack = trilha.points;

        // Points whose direction is neither BC nor CB are dropped.
        val listTrackGo = fullTrack.filter { it.direction.equals("BC") }.toMutableList()
        val listTrackBack = fullTrack.filter { it.direction.equals("CB") }.toMutableList()

        if (listTrackGo.isNotEmpty()) {
            fullRoute.addAll(listTrackGo)
            kmGo = getPolylineLength(listTrackGo)
        }
        if (listTrackBack.isNotEmpty()) {
            fullRoute.addAll(listTrackBack)
            kmBack = getPolylineLength(listTrackBack)
        }

        kmRoute = kmGo + kmBack

        drawRoutesOnMap(listTrackGo, listTrackBack);

        locationShow()
    }
}
