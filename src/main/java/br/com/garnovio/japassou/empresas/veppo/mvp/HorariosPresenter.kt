/*
 * Presenter for a screen that looks up transit schedules. Each retrieve method launches a
 * coroutine and runs one model call on Dispatchers.IO. Some then rebuild lists from data the model
 * loaded. Each finishes by calling the matching update method on the activity. The model is built
 * with this presenter, and the lists here are read straight after each model call returns. The
 * current selections and the shared message field are the state passed between steps. Calendar
 * changes store the chosen date in three formats and tell the activity.
 */
package br.com.garnovio.japassou.empresas.veppo.mvp

import android.widget.CalendarView
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.extensions.pad
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Location
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter: BasePresenter(), CalendarView.OnDateChangeListener {

    /**
     * The model gets this presenter, so it can reach the public fields and lists declared below.
     */
    private var model = HorariosModel(this)

    var tipo = Base()
    var empresa = Base()
    var cidade = City()
    var origem = City()
    var destino = City()
    var data = ""
    var dataV = ""
    var dataF = ""
    var sentido = Base()
    var horario = Schedule()
    var filter = "A"

    var tipos = mutableListOf<Base>()
    var empresas = mutableListOf<Base>()
    var cidades = mutableListOf<City>()
    var origens = mutableListOf<City>()
    var destinos = mutableListOf<City>()
    var sentidos = mutableListOf<Base>()
    var locations = mutableListOf<Location>()
    var estados = mutableListOf<String>()
    var datas = mutableListOf<Day>()
    var horarios = mutableListOf<Schedule>()
    var letters = mutableListOf<String>()

    /**
     * Empty after a successful retrieve. After a failure it holds "<br>" followed by the exception
     * message. Every retrieve method except retrieveDestinos resets it when it starts.
     */
    var message = ""

    /**
     * The finally block calls the activity's update on both success and failure, passing message
     * so the view can tell them apart. If activity is null, no callback happens.
     */
    fun retrieveTipos(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveTipos() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateTipos(message)
        }
    }

    fun retrieveCidades(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveCidades() }
            // Uses the first character of each city's text, removes duplicates and sorts the
            // result. It then inserts "*" at index 0 and "#" at index 1. For example, cities
            // "Bage", "Alegrete" and "Bento" give "*", "#", "A", "B". A city with empty text
            // throws here, and the catch turns that into message.
            letters.clear()
            letters.addAll(cidades.map { "${it.text[0]}" }
                              .distinct()
                              .sortedBy { it })
            letters.add(0, "*")
            letters.add(1, "#")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateCidades(message)
        }
    }

    fun retrieveSentidos(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveSentidos() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateSentidos(message)
        }
    }

    fun retrieveHorarios(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveHorarios() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateHorarios(message)
        }
    }

    fun retrieveEmpresas(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveInters() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateEmpresas(message)
        }
    }

    fun retrieveOrigens(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveLocations() }
            // Each location becomes a City holding only htmlFullName (as text) and linkName (as value).
            for (l in locations)
                origens.add(City(text = l.htmlFullName, value = l.linkName))
            // States are passed through tuc, deduplicated and sorted to give the state choices.
            estados.clear()
            estados.addAll(locations.map { "${it.state.tuc()}" }
                                    .distinct()
                                    .sortedBy { it })
            // Unlike retrieveCidades, letters here come from the first character of linkName after
            // tuc, not from the displayed text.
            letters.clear()
            letters.addAll(locations.map { "${it.linkName[0].toString().tuc()}" }
                                    .distinct()
                                    .sortedBy { it })
            letters.add(0, "*")
            letters.add(1, "#")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateOrigens(message)
        }
    }

    /**
     * Makes no model call and has no try block. It rebuilds destinos from locations already
     * loaded, so it needs retrieveOrigens to have filled them first. It passes message on
     * unchanged from the last retrieve.
     */
    fun retrieveDestinos(): Job = launch {
        destinos.clear()
        for (l in locations)
            destinos.add(City(text = l.htmlFullName, value = l.linkName))
        activity?.updateDestinos(message)
    }

    /**
     * Same flow as retrieveHorarios, but it uses model.retrieveHorariosBB and reports through the
     * same updateHorarios callback.
     */
    fun retrieveHorariosBB(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveHorariosBB() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateHorarios(message)
        }
    }


    /* Filter */
    fun filterHorarios(servico: String, empresa: String): List<Schedule> = horarios.asSequence()
            .filter { if (servico == "TODOS") true else it.service == servico }
            .toMutableList()
            .asSequence()
            .filter { if (empresa == "TODAS") true else it.variant == empresa }
            .sortedBy { it.hour }
            .toMutableList()
            .mapIndexed { i, s -> s.apply { pos = i } }
            .toMutableList()
            .run { if (isEmpty()) mutableListOf() else this }

    /**
     * CalendarView months start at zero, so 1 is added. The date is stored as day/month/year in
     * dataF, year-month-day in data, and with no separators in dataV.
     */
    override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, day: Int) {
        dataF = "${day.pad("<00")}/${(month + 1).pad("<00")}/${year}"
        data = "${year}-${(month + 1).pad("<00")}-${day.pad("<00")}"
        dataV = "${year}${(month + 1).pad("<00")}${day.pad("<00")}"
        activity?.updateDias()
    }

}
