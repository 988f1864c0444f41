/*
 * Loads travel lookup data for one company and fills the presenter's lists with it. Each suspend
 * retrieve method clears its target list, asks VicasaRepository for a JSON string, decodes it with
 * the shared json instance and adds the items, keeping the raw text in result. Lines depend on the
 * presenter's current origin, destination and service, and schedules depend on its current line,
 * so those values are read at call time.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.vicasa.models.Site
import br.com.garnovio.japassou.empresas.vicasa.mvp.data.VicasaNetworkImpl
import br.com.garnovio.japassou.empresas.vicasa.mvp.data.VicasaRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {
    override var result: String = ""
    private val site = Site()
    /**
     * The repository is bound to the company that is current when the model is built, and since it
     * is a val, switching company later does not rebuild it.
     */
    private val repository = VicasaRepository(presenter.app.currentCompany.nameF, VicasaNetworkImpl())

    suspend fun retrieveOrigens() {
        result = ""
        presenter.origens.clear()
        result = repository.fetchSources()
        // An empty response becomes null, and the !! then throws NullPointerException after the
        // list has already been cleared; every retrieve method below repeats this pattern.
        presenter.origens.addAll((if (result != "") {
            json.decodeFromString<List<City>?>(result)
        } else null)!!)

    }

    suspend fun retrieveDestinos() {
        result = ""
        presenter.destinos.clear()
        result = repository.fetchDestinations()
        presenter.destinos.addAll((if (result != "") {
            json.decodeFromString<List<City>?>(result)
        } else null)!!)
    }

    suspend fun retrieveServicos() {
        result = ""
        presenter.servicos.clear()
        result = repository.fetchServices()
        presenter.servicos.addAll((if (result != "") {
            json.decodeFromString<List<Service>?>(result)
        } else null)!!)

    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas.clear()
        // Reads the selections as they stand when called and passes them straight to fetchLines.
        val origem = presenter.origem.value
        val destino = presenter.destino.value
        val servico = presenter.servico.value
        result = repository.fetchLines(origem, destino, servico)
        presenter.linhas.addAll((if (result != "") {
            json.decodeFromString<List<Line>?>(result)
        } else null)!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        val linha = presenter.linha.value
        // The line lookup must be filled and a line chosen before this call gives meaningful
        // schedules.
        result = repository.fetchSchedules(linha)
        presenter.horarios.addAll((if (result != "") {
            json.decodeFromString<List<Schedule>?>(result)
        } else null)!!)
    }

    suspend fun retrievePassagens() {
        result = ""
        presenter.tickets.clear()
        result = repository.fetchTickets()
        presenter.tickets.addAll((if (result != "") {
            json.decodeFromString<List<Ticket>?>(result)
        } else null)!!)
    }


}
