/*
 * Loads the lookup lists and schedules for a timetable screen, using the presenter as shared state
 * for both inputs and outputs. Each suspend method empties its presenter list, fetches a JSON
 * string from the repository, keeps it in result, then parses it into that list.
 */
package br.com.garnovio.japassou.empresas.veppo.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.veppo.models.Site
import br.com.garnovio.japassou.empresas.veppo.mvp.data.VeppoNetworkImpl
import br.com.garnovio.japassou.empresas.veppo.mvp.data.VeppoRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Location
import br.com.garnovio.japassou.models.backend.Schedule

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()): BaseModel {
    /**
     * Reset to empty before each fetch, so a fetch that throws leaves "" rather than the previous
     * response.
     */
    override var result: String = ""

    private val site = Site()
    /**
     * The company name is read once at construction, so the presenter's current company must
     * already be set.
     */
    private val repository = VeppoRepository(
            presenter.app.currentCompany.nameF,
            VeppoNetworkImpl())

    suspend fun retrieveTipos() {
        result = ""
        // Assigns a new list instead of clearing, so code holding the old list keeps its old
        // contents.
        presenter.tipos = mutableListOf()
        result = repository.fetchTypes()
        // If parsing yields null, !! throws and the list stays empty.
        presenter.tipos.addAll(result.json<List<Base>>()!!)
    }

    suspend fun retrieveInters() {
        result = ""
        presenter.empresas = mutableListOf()
        result = repository.fetchInters()
        presenter.empresas.addAll(result.json<List<Base>>()!!)
    }

    suspend fun retrieveSentidos() {
        result = ""
        presenter.sentidos = mutableListOf()
        result = repository.fetchDirections()
        presenter.sentidos.addAll(result.json<List<Base>>()!!)
    }

    suspend fun retrieveLocations() {
        result = ""
        // Origens and destinos are emptied together with locations.
        presenter.locations.clear()
        presenter.origens.clear()
        presenter.destinos.clear()
        result = repository.fetchLocations()
        presenter.locations.addAll(result.json<List<Location>>()!!)
    }

    suspend fun retrieveCidades() {
        result = ""
        presenter.cidades.clear()
        result = repository.fetchCities()
        presenter.cidades.addAll(result.json<List<City>>()!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        // Reads the presenter's selected cidade, dataV and sentido, which must be set before this
        // call.
        result = repository.fetchSchedules(
                presenter.cidade.value,
                presenter.dataV,
                presenter.sentido.value
        )
        presenter.horarios.addAll(result.json<List<Schedule>>()!!)
    }

    /**
     * Only clears; nothing is fetched.
     */
    fun retrieveHorariosBB() {
        result = ""
        presenter.horarios.clear()
    }
}
