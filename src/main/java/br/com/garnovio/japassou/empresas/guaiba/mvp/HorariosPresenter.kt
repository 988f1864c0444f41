/*
 * Loads the data for a schedule lookup screen and hands the result to that screen. Each retrieve
 * method starts a coroutine, clears the shared message and runs the matching model call on the IO
 * dispatcher. It then sorts or filters the presenter's lists and finally notifies the activity,
 * passing an empty message on success or an HTML line break plus the error text on failure. Lines
 * and schedules are kept in full lists and narrowed into service-specific lists, so servico must
 * be chosen before retrieveLinhas or retrieveHorarios runs.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    /**
     * The model is given this presenter, and the lists below are read only after its calls return.
     */
    private var model: HorariosModel = HorariosModel(this)
    var tipo = Base()
    var origem = City()
    var destino = City()
    var servico = Service()
    var linha = Line()
    var horario = Schedule()
    var tipos: MutableList<Base> = mutableListOf()
    var origens: MutableList<City> = mutableListOf()
    var destinos: MutableList<City> = mutableListOf()
    var servicos: MutableList<Service> = mutableListOf()
    var linhas: MutableList<Line> = mutableListOf()
    /**
     * Holds every loaded line, sorted by text; linhas is the subset for the selected service.
     */
    var lines: MutableList<Line> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    /**
     * Holds every loaded schedule; horarios is the subset for the selected service.
     */
    var schedules: MutableList<Schedule> = mutableListOf()
    /**
     * Shared by all retrieve calls: each call clears it at the start and sets it to the error text
     * if its load fails.
     */
    var message = ""

    fun retrieveTipos(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveTipos() }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            // Runs whether the load succeeded or threw, so an attached activity is notified in
            // both cases; with no activity attached, nothing is notified.
            activity?.updateTipos(message)
        }
    }

    fun retrieveOrigens(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveOrigens() }
            origens.sortBy { it.text }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateOrigens(message)
        }
    }

    fun retrieveDestinos(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveDestinos() }
            destinos.sortBy { it.text }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateDestinos(message)
        }
    }

    fun retrieveServicos(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveServicos() }
            servicos.sortBy { it.text }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateServicos(message)
        }
    }

    fun retrieveLinhas(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveLinhas() }
            lines.sortBy { it.text }
            linhas.clear()
            // Compares each line's service with servico.value, so with three loaded lines of which
            // one matches, linhas ends with one entry.
            linhas.addAll(lines.filter { it.service == servico.value })
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios(): Job = launch {
        try {
            message = ""
            withContext(Dispatchers.IO) { model.retrieveHorarios() }
            horarios.clear()
            // Uses the same narrowing as retrieveLinhas, but the schedules are not sorted here;
            // filterHorarios orders them.
            horarios.addAll(schedules.filter { it.service == servico.value })
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateHorarios(message)
        }
    }

    /**
     * Works only on horarios, so retrieveHorarios must have run for the chosen service. The pos
     * values are written onto the shared Schedule objects, so a later call with another day or
     * direction overwrites them. For example, three matches get pos 0, 1 and 2, from the earliest
     * hour to the latest.
     */
    fun filterHorarios(dia: String, sentido: String): MutableList<Schedule> {
        // Numbers the matching schedules in hour order through their pos field
        val result = horarios.asSequence()
                .filter { it.day == dia && it.direction == sentido }.sortedBy { it.hour }
                .toMutableList()
                .mapIndexed { i, schedule -> schedule.apply { pos = i } }
                .toMutableList()
        // When nothing matches, a new empty list is returned.
        return result.ifEmpty { mutableListOf() }
    }
}
