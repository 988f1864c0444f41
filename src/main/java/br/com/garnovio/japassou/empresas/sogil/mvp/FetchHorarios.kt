package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.sogil.models.SogilType
import br.com.garnovio.japassou.extensions.isBeforeTo
import br.com.garnovio.japassou.extensions.isNearTo
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Failures are recorded and turned into a message instead of being thrown, so the activity is
 * always updated.
 */
internal suspend fun HorariosPresenter.loadHorarios() {
    message = ""
    try {
        // Runs off the main thread; the loop below starts only after these fetches return. The
        // routes (itinerarios) are what the loop matches each schedule's variant against.
        withContext(Dispatchers.IO) { model.retrieveHorarios(); model.retrieveItinerarios() }
        // Each schedule gets its route's addresses and, for municipal lines, the buses whose trips start near its hour
        horarios.forEach { horario ->
            itinerarios.takeIf(List<Route>::isNotEmpty)
                      ?.firstOrNull { itin -> itin.variantID == horario.variantID }
                      ?.let { itinerario ->
                          horario.addresses.addAll(itinerario.addresses.sortedBy { address -> address.position })
                          // Only municipal lines get buses attached.
                          if (tipo.value == SogilType.MUNICIPAL.value) {
                              trips.filter { trip -> trip.linha == horario.variantID }
                                   .takeIf(List<Trip>::isNotEmpty)
                                   ?.forEach { trip ->
                                       if (trip.horaFim.isBeforeTo(horario.hour)) return@forEach
                                       // Trips that ended before the hour are skipped; the rest
                                       // must also start near it, within the 5 and 10 minute
                                       // bounds.
                                       if (!trip.horaIni.isNearTo(horario.hour, 5.min(), 10.min())) return@forEach
                                       // Coordinates stay at zero; only id, direction, plate and
                                       // line are carried.
                                       horario.cars.add(Point(trip.car.id.toInt(), trip.sentido, .0, .0, 0, trip.car.placa, trip.linha))
                                   }
                          }
                      }
        }
       }
    catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        message = "<br>${ex.message}"
    } finally {
        activity?.updateHorarios(message)
    }
}
