/*
 * Fetches origin cities, then destinations for the chosen origin, then schedules for the chosen
 * origin and destination. Each comes from the repository as a JSON string, is decoded, and is
 * appended to the presenter's lists. Destinations need presenter.origem set first, and schedules
 * also need presenter.destino.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.caxiense.mvp.data.CaxienseNetworkImpl
import br.com.garnovio.japassou.empresas.caxiense.mvp.data.CaxienseRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) :
    BaseModel {
    override var result = ""
    /**
     * The repository is built once per model, so a company change after construction does not
     * reach it.
     */
    private val repository = CaxienseRepository(
        presenter.app.currentCompany.name,
        CaxienseNetworkImpl()
    )

    suspend fun retrieveOrigens() {
        result = ""
        presenter.origens = mutableListOf()

        result = repository.fetchSources()

        // An empty string means no list was returned; any other text is decoded as a list of City.
        val origens = result.takeIf { it != "" }?.let { json.decodeFromString<List<City>?>(it) }
        presenter.origens.addAll(origens!!)
    }

    suspend fun retrieveDestinos() {
        result = ""
        presenter.destinos = mutableListOf()

        result = repository.fetchDestinations(presenter.origem.value)

        val destinos = result.takeIf { it != "" }?.let { json.decodeFromString<List<City>?>(it) }
        presenter.destinos.addAll(destinos!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()

        result = repository.fetchSchedules(presenter.origem.value, presenter.destino.value)

        val horarios = result.takeIf { it != "" }?.let { json.decodeFromString<List<Schedule>?>(it) }
        presenter.horarios.addAll(horarios!!)
    }
}
