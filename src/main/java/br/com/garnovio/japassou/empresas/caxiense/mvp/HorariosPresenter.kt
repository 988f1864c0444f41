/*
 * Loads origin cities, destination cities and schedules on the IO dispatcher through the model,
 * then tells the attached activity to refresh. Each load clears the shared message, records any
 * exception and stores its text as the message, and finally passes the message to the matching
 * activity update. Origins and destinations are sorted by text after a successful load, and
 * filterHorarios picks schedules for one service from horarios.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {
    private var model = HorariosModel(this)
    var origem: City = City()
    var destino: City = City()
    var horario: Schedule = Schedule()
    var origens: MutableList<City> = mutableListOf()
    var destinos: MutableList<City> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    /**
     * Shared by all three loads: empty after a successful load, otherwise a line-break tag
     * followed by the exception message.
     */
    var message: String = ""

    fun retrieveOrigens() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveOrigens()
            }
            // sortBy reorders the list in place by text, so later readers of origens see the
            // sorted order.
            if (origens.size > 1) {
                origens.sortBy {
                    it.text
                }
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            // Runs on both success and failure, so the activity is always told to refresh. The
            // message is cleared before the load and only set to an error when the load throws.
            activity?.updateOrigens(message = message)
        }
    }

    fun retrieveDestinos() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveDestinos()
            }
            if (destinos.size > 1) {
                destinos.sortBy {
                    it.text
                }
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateDestinos(message = message)
        }
    }

    fun retrieveHorarios() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateHorarios(message = message)
        }
    }

    /**
     * Keeps schedules whose service equals servico and orders them by hour. Each one's pos is set
     * to its index, which changes the Schedule objects in horarios. For example, hours 9 and 7
     * give the hour-7 schedule pos 0 and the hour-9 schedule pos 1.
     */
    fun filterHorarios(servico: String): MutableList<Schedule> {
        val result = horarios.asSequence()
                .filter {
                    it.service == servico
                }
                .sortedBy {
                    it.hour
                }
                .toMutableList()
        return result.mapIndexed { index, schedule ->
            schedule.pos = index
            schedule
        }.toMutableList().ifEmpty { mutableListOf() }
    }

}
