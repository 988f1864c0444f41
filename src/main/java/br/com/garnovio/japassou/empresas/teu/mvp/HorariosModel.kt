/*
 * Loads bus data for the presenter. Each suspend retrieve method fetches a JSON string through the
 * repository, stores it in result, decodes it into a list and copies that list into the matching
 * presenter collection. Several fetches read a selection the presenter must already hold (linha,
 * proxima, previsao), so that selection has to be set before the call.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.teu.models.Site
import br.com.garnovio.japassou.empresas.teu.mvp.data.TeuNetworkImpl
import br.com.garnovio.japassou.empresas.teu.mvp.data.TeuRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.BusStop
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Prevision
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Track

import com.google.android.gms.maps.model.LatLng

import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    //dao
    private val repository = TeuRepository(presenter.app.currentCompany.name, TeuNetworkImpl())
    /**
     * Holds the raw body of the latest fetch. Each method resets it to an empty string first, so
     * if the fetch throws it stays empty rather than keeping the previous body.
     */
    override var result: String = ""

    suspend fun retrieveTipos() {
        result = ""
        // Replaces the list object instead of clearing it, so a reference taken earlier keeps the
        // old items.
        presenter.tipos = mutableListOf()
        result = repository.fetchTypes()
        // An empty body decodes to null, and the non-null assertion below then throws
        // NullPointerException, leaving the presenter list empty.
        val tipos: List<Base>? = if (result == "") null else json.decodeFromString(result)
        presenter.tipos.addAll(tipos!!)
    }

    suspend fun retrieveCidades() {
        result = ""
        presenter.cidades = mutableListOf()
        val body = repository.fetchCities().also { result = it }
        val cidades: List<City>? = if (body == "") null else json.decodeFromString(body)
        presenter.cidades.addAll(cidades!!)
    }

    suspend fun retrieveProximas(loc: LatLng?) {
        result = ""
        presenter.proximas = mutableListOf()
        // loc must be non-null; its coordinates are sent as Double strings.
        result = repository.fetchNearStops(loc!!.latitude.toString(), loc.longitude.toString())
        val proximas: List<Point>? = if (result == "") null else json.decodeFromString(result)
        presenter.proximas.addAll(proximas!!)
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()
        val body = repository.fetchLines().also { result = it }
        val linhas: List<Line>? = if (body == "") null else json.decodeFromString(body)
        presenter.linhas.addAll(linhas!!)
    }

    suspend fun retrieveParadas() {
        result = ""
        // Cleared in place, unlike the lists replaced in the first four methods, so existing
        // references see the new contents.
        presenter.paradas.clear()
        // Uses the selected line's value, so presenter.linha must be set beforehand.
        result = repository.fetchBusStops(presenter.linha.value)
        val paradas: List<BusStop>? = if (result == "") null else json.decodeFromString(result)
        presenter.paradas.addAll(paradas!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        result = repository.fetchSchedules(presenter.linha.value)
        val horarios: List<Schedule>? = if (result == "") null else json.decodeFromString(result)
        presenter.horarios.addAll(horarios!!)
    }

    suspend fun retrieveItinerarios(h: Schedule? = null) {
        result = ""
        presenter.itinerarios.clear()
        // h must be passed, because the default null fails the non-null assertion before any
        // fetch.
        val body = repository.fetchTracks(h!!.track).also { result = it }
        val itinerarios: List<Track>? = if (body == "") null else json.decodeFromString(body)
        presenter.itinerarios.addAll(itinerarios!!)
    }

    suspend fun retrieveCars() {
        result = ""
        presenter.cars.clear()
        // Uses the itinerary code of the currently selected forecast, converted to text.
        val body = repository.fetchPositions(presenter.previsao.codItinerario.toString()).also { result = it }
        val cars: List<Point>? = if (body == "") null else json.decodeFromString(body)
        presenter.cars.addAll(cars!!)
    }

    suspend fun retrievePrevisoes() {
        result = ""
        presenter.previsoes.clear()
        // Requests forecasts for the stop held in presenter.proxima.
        val body = repository.fetchPrevisions(presenter.proxima.value).also { result = it }
        val previsoes: List<Prevision>? = if (body == "") null else json.decodeFromString(body)
        presenter.previsoes.addAll(previsoes!!)
    }

    private val site: Site = Site()
}
