/*
 * Drives a screen for choosing origin, destination, date and schedule. Each loader runs a model
 * fetch on the IO dispatcher in the presenter's coroutine scope, then tells the activity to
 * refresh, passing an error message that is empty on success. The calendar listener stores the
 * chosen day in two formats, and filterHorarios narrows the loaded schedules to one service.
 */
package br.com.garnovio.japassou.empresas.citral.mvp

import android.widget.CalendarView
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.extensions.pad
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter(), CalendarView.OnDateChangeListener {
    /**
     * The model is given this presenter when it is built, so it can reach these public fields.
     */
    private var model: HorariosModel = HorariosModel(this)
    var origem: City = City()
    var destino: City = City()
    var horario: Schedule = Schedule()
    var data: String = ""
    var dataF: String = ""
    var origens: MutableList<City> = mutableListOf()
    var destinos: MutableList<City> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    var message: String = ""

    fun retrieveOrigens(): Job {
        return launch {
            // Cleared first so that text from an earlier failed load is not shown again.
            message = ""
            try{
                withContext(Dispatchers.IO){
                    model.retrieveOrigens()
                }
            }catch (e: Exception){
                App.invoke().crashlytics.recordException(e)
                // On failure the message becomes "<br>" followed by the exception text; finally
                // still notifies the activity in both cases.
                message = "<br>".plus(e.message)
            }finally {
                activity?.updateOrigens(message)
            }
        }
    }

    fun retrieveDestinos(): Job {
        return launch {
            message = ""
            try{
                withContext(Dispatchers.IO){
                    model.retrieveDestinos()
                }
            }catch (e: Exception){
                App.invoke().crashlytics.recordException(e)
                message = "<br>".plus(e.message)
            }finally {
                activity?.updateDestinos(message)
            }
        }
    }

    fun retrieveHorarios(): Job {
        return launch {
            message = ""
            try{
                withContext(Dispatchers.IO){
                    model.retrieveHorarios()
                }
            }catch (e: Exception){
                App.invoke().crashlytics.recordException(e)
                message = "<br>".plus(e.message)
            }finally {
                activity?.updateHorarios(message)
            }
        }
    }

    fun filterHorarios(servico: String): MutableList<Schedule> {
        // Keeps schedules of the given service, sorts them by hour and writes each one's index
        // into pos, changing the Schedule objects shared with horarios; no match yields an empty
        // list.
        val result = horarios.asSequence().filter{ it.service == servico }.sortedBy { it.hour }.mapIndexed { index, json ->
            json.pos = index
            json
        }.toMutableList()
        return if (result.isNullOrEmpty()) mutableListOf() else result
    }

    override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // CalendarView months start at 0, so 0 becomes 1; dataF joins day, month and year with
        // slashes, data with dashes.
        dataF = dayOfMonth.pad("<00").plus("/").plus(month.plus(1).pad("<00")).plus("/").plus(year)
        data = dayOfMonth.pad("<00").plus("-").plus(month.plus(1).pad("<00")).plus("-").plus(year)
        activity?.updateDias()
    }

    fun retrieveDias(data: String) {
    }
}
