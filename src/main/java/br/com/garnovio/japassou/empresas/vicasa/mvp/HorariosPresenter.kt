/*
 * Loads the origins, destinations, services, lines and schedules for a timetable screen through
 * HorariosModel and reports each load back to the activity. Each retrieve method launches a
 * coroutine, runs its model call on the IO dispatcher, records any exception to Crashlytics and
 * stores its text in message. It then calls the matching activity update with that message, so the
 * view is notified on success and failure alike. filterHorarios works only on the schedules
 * already held in horarios.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    /**
     * The model is built with this presenter, so it holds a reference back to it.
     */
    private var model = HorariosModel(this)

    var chips = mutableListOf<String>()

    var origem: City = City()
    var destino: City = City()
    var servico: Service = Service()
    var linha: Line = Line()
    var horario: Schedule = Schedule()

    var origens: MutableList<City> = mutableListOf()
    var destinos: MutableList<City> = mutableListOf()
    var servicos: MutableList<Service> = mutableListOf()
    var linhas: MutableList<Line> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()

    var tickets: MutableList<Ticket> = mutableListOf()

    /**
     * Empty means the last load worked; after a failure it holds "<br>" followed by the exception
     * message, which the activity receives.
     */
    var message = ""

    fun retrieveOrigens(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveOrigens()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            // Running in finally means the activity is updated even after an error; if activity is
            // null, the update is skipped.
            activity?.updateOrigens(message)
        }
    }

    fun retrieveDestinos(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveDestinos()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateDestinos(message)
        }
    }

    fun retrieveServicos(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveServicos()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateServicos(message)
        }
    }

    fun retrieveLinhas(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
            }
            // Rebuilt on each load as the distinct directions in order of first appearance, so
            // directions A, B, A give the chips [A, B].
            chips = mutableListOf()
            horarios.forEach { h ->
                if(!chips.contains(h.direction))
                    chips.add(h.direction)
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateHorarios(message)
        }
    }

    /**
     * Keeps the schedules for the given day and direction, sorts them by hour and then by variant,
     * and numbers them from 0.
     */
    fun filterHorarios(sentido: String, dias: String) : List<Schedule> {
        return try {
            horarios
                    .asSequence()
                    .filter { h -> if(sentido != "TD") {
                                        h.direction == sentido && h.day == dias
                                    } else {
                                        // "TD" takes every direction
                                        h.direction != sentido && h.day == dias
                                    }
                    }
                    .toMutableList()
                    .sortedWith(compareBy({ it.hour }, { it.variant }))
                    .mapIndexed { i, s -> s.pos = i; s }
                    .toMutableList()


        } catch (e: Exception) {
            arrayListOf()
        }.let {
            // An exception during filtering leads here with an empty list, so the caller always
            // gets a list and never an error.
            if(it.isNotEmpty()) it else arrayListOf()
        }
    }

}
