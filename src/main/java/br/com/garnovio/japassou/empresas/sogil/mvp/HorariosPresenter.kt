/*
 * Holds the selections and loaded lists behind a schedule screen, with each retrieve function
 * either launching a coroutine for a load step or calling the model directly. The model is built
 * with this presenter, and retrieveParadas reads this presenter's paradas after each model call,
 * so results move between them through these shared fields. filterHorarios works only in memory on
 * the already loaded horarios. Calls to the model for stops and positions are not guarded against
 * running at the same time, so callers should order them.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.sogil.models.Coordenada
import br.com.garnovio.japassou.empresas.sogil.models.Parada
import br.com.garnovio.japassou.empresas.sogil.models.Posicao
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Car
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket
import br.com.garnovio.japassou.models.backend.Track
import br.com.garnovio.japassou.models.backend.Trip

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.launch

class HorariosPresenter : BasePresenter() {
	
	/**
	 * Built with this presenter so the model can reach the shared lists declared below.
	 */
	internal var model: HorariosModel = HorariosModel(this)
	var sentidoTrocado : Boolean = false
	var diaTrocado     : Boolean = false
	var key            : String  = ""
	
	/**
	 * Models
	 */
	var tipo      : Base    = Base()
	var origem    : City    = City()
	var destino   : City    = City()
	var dia       : Day     = Day()
	var servico   : Service = Service()
	var linha     : Line    = Line()
	var horario   : Schedule = Schedule()
	var tickets   : MutableList<TicketBase> = mutableListOf()
	var phone     : String = ""
	
	/**
	 * Loaded models
	 */
	var tipos  :      MutableList<Base>     = mutableListOf()
	var origens:      MutableList<City>     = mutableListOf()
	var destinos:     MutableList<City>     = mutableListOf()
	var dias:         MutableList<Day>      = mutableListOf()
	var servicos:     MutableList<Service>  = mutableListOf()
	var linhas:       MutableList<Line>     = mutableListOf()
	var horarios:     MutableList<Schedule>     = mutableListOf()
	var itinerarios:  MutableList<Route>    = mutableListOf()
	var itinerarioVolta : MutableList<LatLng> = mutableListOf()
	var cars      : MutableList<Car> = mutableListOf()
	var trips     : MutableList<Trip> = mutableListOf()
	var positions : MutableList<Point> = mutableListOf()
	var coordenadas : MutableList<Coordenada> = mutableListOf()
	var paradas : MutableList<Parada> = mutableListOf()
	var trilhas : MutableList<Track> = mutableListOf()
	var passagens : MutableList<Ticket> = mutableListOf()
	var staticlines : MutableList<Base> = mutableListOf()
	
	/**
	 * Others Models
	 */
	var posicao : Posicao = Posicao()
	
	fun retrieveTipos() = launch{ loadTipos() }
	
	fun retrieveOrigens() = launch{ loadOrigens() }
	
	fun retrieveDestinos() = launch{ loadDestinos()  }
	
	fun retrieveDias() = launch{ loadDias() }
	
	fun retrieveServicos() = launch{ loadServicos() }
	
	fun retrieveLinhas() = launch{ loadLinhas() }
	
	fun retrieveHorarios() = launch{ loadHorarios() }
	
	/**
	 * A sortedBy of 0 or 1 keeps schedules whose signpost equals filter, or all of them when
	 * filter is empty; any other value ignores filter and keeps only schedules with a non-empty
	 * car id. For example, sortedBy 2 over five schedules, two with cars, returns those two,
	 * ordered by signpost then hour.
	 */
	fun filterHorarios (filter : String, sortedBy : Int) : MutableList<Schedule> {

		val comparatorByHourSignPost = compareBy<Schedule> { horario -> horario.hour }.thenBy { horario -> horario.signpost }
		val comparatorBySignPostHour = compareBy<Schedule> { horario -> horario.signpost }.thenBy { horario -> horario.hour }

		try {
			val result = horarios
				.asSequence()
				.filter {
					// Only 0 sorts by hour then signpost; 1 and higher sort by signpost then hour.
					when (sortedBy < 2) {
						true -> filter.isEmpty() || (it.signpost == filter)
						else -> it.car.id.isNotEmpty()
					}
				}
				.sortedWith(when(sortedBy == 0) {
					true -> { comparatorByHourSignPost }
					else -> { comparatorBySignPostHour }
				})
				.toMutableList()
				.mapIndexed { index, schedule -> schedule.pos = index; schedule }
				.toMutableList()

			return when (result.isEmpty()) {
				true -> mutableListOf()
				else -> result
			}
		} catch (e : Exception) {
			// A failure while filtering or sorting gives an empty list instead of an exception.
			return mutableListOf()
		}

	}
	
	fun retrieveMaps(variantID: String, listener: (MutableMap<String, String>?) -> Unit) = launch{ loadMaps(variantID, listener) }

	/**
	 * Suspends instead of launching, so it must be called from a coroutine and finishes before the
	 * caller continues.
	 */
	suspend fun retrieveTrilhas(variantID: String) {
		model.retrieveTrilhas(variantID)
	}

	fun retrievePassagens() = launch{ loadPassagens() }
	
	private fun retrieveStaticLines() = launch{ loadStaticLines() }
	
	fun retrieveCars() = launch{ loadCars() }
	
	/**
	 * Holds the text of the last failure in retrievePosition; a successful call does not clear it.
	 */
	var message : String = ""
	suspend fun retrievePosition(carID: String) {
		try {
			model.retrievePositions( carID )
		} catch (e: Exception) {
			// The failure is recorded and kept in message rather than rethrown to the caller.
			App().crashlytics.recordException(e)
			message = "<br>${e.message}"
		}
	}

	fun retrieveParadas(horario: Schedule?) {
		// Stops collect here because each model.retrieveParadas pass reads this.paradas. The collected list
		// replaces this.paradas only at the end.
		var paradas = mutableListOf<Parada>()
		when (horario != null) {
			true -> {
				result = model.retrieveParadas(horario.variantID)
				paradas.addAll(this.paradas)
			}
			else -> {
				// With no schedule given, stops are gathered for every schedule that has a car, in
				// horarios order, one model call each.
				for (horario: Schedule in this.horarios.filter{ o -> o.car.id.isNotEmpty() }) {
					result = model.retrieveParadas(horario.variantID)
					paradas.addAll(this.paradas)
				}
			}
		}

		// Clearing and refilling keeps the same list object, so anything holding a reference to
		// paradas sees the new stops.
		this.paradas.clear()
		this.paradas.addAll(paradas)
	}

	suspend fun snapToRoad (path: MutableList<LatLng>): MutableList<LatLng> {
		// Returns a new list holding the model's snapped points, so changing it leaves the model's
		// result untouched.
		return mutableListOf<LatLng>().apply { addAll(model.snapToRoad(path)) }
	}
	
}
