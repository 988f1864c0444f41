/*
 * Fetches origin cities, destination cities and schedules through a CitralRepository and decodes
 * each JSON reply into lists on the presenter. Each retrieve method first resets result and its
 * target list, then stores the raw reply in result, which BaseModel exposes. retrieveDestinos
 * reads the chosen origin, and retrieveHorarios also reads the chosen destination and date, so
 * those presenter selections must be set before each call.
 */
package br.com.garnovio.japassou.empresas.citral.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.citral.models.Site
import br.com.garnovio.japassou.empresas.citral.mvp.data.CitralNetworkImpl
import br.com.garnovio.japassou.empresas.citral.mvp.data.CitralRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import pyxis.uzuki.live.richutilskt.utils.getJSONString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    override var result: String = ""
    private val site = Site()
    /**
     * Built from presenter.app.currentCompany.name, so a current company must exist when this
     * model is constructed.
     */
    private val repository = CitralRepository(
            presenter.app.currentCompany.name,
            CitralNetworkImpl()
    )

    suspend fun retrieveOrigens() {
        result = ""
        // A new list replaces the old one, so anyone still holding the previous list keeps its
        // stale contents.
        presenter.origens = mutableListOf()
        result = repository.fetchSources()
        // An empty reply gives null, so the !! throws NullPointerException and the list stays
        // empty.
        val origens = (if (result == "") null else json.decodeFromString<List<City>?>(result))!!
        presenter.origens.addAll(origens)
    }

    suspend fun retrieveDestinos() {
        result = ""
        presenter.destinos = mutableListOf()
        val origem = presenter.origem.value
        result = repository.fetchDestinations(origem)
        val destinos = (if (result == "") null else json.decodeFromString<List<City>?>(result))!!
        presenter.destinos.addAll(destinos)
    }

    suspend fun retrieveHorarios() {
        result = ""
        // Unlike origins and destinations, schedules are cleared in place, so the same list
        // instance is kept.
        presenter.horarios.clear()
        // the destination id holds a JSON object with the route keys
        val jDestino = JSONObject(presenter.destino.id)
        // With "0" as the fallback, an id of {"tronco":"12"} sends tronco 12, secao 0, subsecao 0.
        val tronco = jDestino.getJSONString("tronco", "0")
        val secao = jDestino.getJSONString("secao", "0")
        val subsecao = jDestino.getJSONString("subsecao", "0")
        val origem = presenter.origem.value
        val destino = presenter.destino.value
        val data = presenter.data
        result = repository.fetchSchedules(tronco, secao, subsecao, origem, destino, data)
        val horarios = (if (result == "") null else json.decodeFromString<List<Schedule>?>(result))!!
        presenter.horarios.addAll(horarios)
    }

    fun retrievePassagens(): List<TicketBase> {
        return ArrayList()
    }

}
