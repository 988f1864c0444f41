/*
 * Fetches bus lookup data for one company through a repository and fills the presenter's lists
 * with the decoded JSON. Each suspend retrieve function first empties `result` and the target
 * presenter list, then stores the raw response in `result` and appends the decoded items. They
 * read selections already stored in the presenter: origins need `tipo`, destinations need `tipo`
 * and `origem`, services and lines need all three, and schedules need `linha`. The presenter is
 * state shared by all calls.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.guaiba.models.Site
import br.com.garnovio.japassou.empresas.guaiba.mvp.data.GuaibaNetworkImpl
import br.com.garnovio.japassou.empresas.guaiba.mvp.data.GuaibaRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()
) : BaseModel {
    /**
     * Holds the raw text of the last response; because it is reset before each fetch, a fetch that
     * throws leaves it empty rather than holding the previous response.
     */
    override var result: String = ""
    private val site: Site = Site()
    /**
     * The company name is read once, at construction, so this model keeps using the company that
     * was current then.
     */
    private val repository = GuaibaRepository(presenter.app.currentCompany.name, GuaibaNetworkImpl())

    /**************************** Relacionados aos horários *********************************/
    // An empty response (or a JSON null) makes each of these throw a NullPointerException.
    suspend fun retrieveTipos() {
        result = ""
        // A new list replaces the old one here, while lines and schedules below clear the existing
        // list in place.
        presenter.tipos = mutableListOf()
        result = repository.fetchTypes()
        (result.takeIf { it != "" }?.let { json.decodeFromString<List<Base>?>(it) })!!.let {tipos ->
            presenter.tipos.addAll(tipos)
        }
    }

    suspend fun retrieveOrigens() {
        result = ""
        presenter.origens = mutableListOf()
        result = repository.fetchSources(presenter.tipo.value)
        (result.takeIf { it != "" }?.let { json.decodeFromString<List<City>?>(it) })!!.let {origens ->
            presenter.origens.addAll(origens)
        }
    }

    suspend fun retrieveDestinos() {
        result = ""
        presenter.destinos = mutableListOf()
        result = repository.fetchDestinations(presenter.tipo.value, presenter.origem.value)
        (result.takeIf { it != "" }?.let { json.decodeFromString<List<City>?>(it) })!!.let {destinos ->
            presenter.destinos.addAll(destinos)
        }
    }

    suspend fun retrieveServicos() {
        result = ""
        presenter.servicos = mutableListOf()
        result = repository.fetchServices(presenter.tipo.value, presenter.origem.value, presenter.destino.value)
        (result.takeIf { it != "" }?.let { json.decodeFromString<List<Service>?>(it) })!!.let {servicos ->
            presenter.servicos.addAll(servicos)
        }
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.lines.clear()
        result = repository.fetchLines(presenter.tipo.value, presenter.origem.value, presenter.destino.value)
        (result.takeIf { it != "" }?.let { json.decodeFromString<List<Line>?>(it) })!!.let { lines ->
            presenter.lines.addAll(lines)

        }
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.schedules.clear()
        result = repository.fetchSchedules(presenter.linha.value)
        (result.takeIf{it != ""}?.let { json.decodeFromString<List<Schedule>?>(it) })!!.let { schedules ->
            presenter.schedules.addAll(schedules)
        }
    }

    /********************************** Passagens **************************************************/
    fun retrievePassagens(): List<TicketBase> {
        // Always returns a new empty list without calling the repository.
        return ArrayList()
    }
}
