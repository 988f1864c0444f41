/*
 * Fetches Trensurb info, stations and paths as JSON text through a repository keyed by the
 * presenter's current company name, decodes them, and stores them on the presenter. Each retrieve
 * method clears its presenter target before fetching, so a failed or empty response leaves that
 * target reset rather than stale.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.trensurb.models.Site
import br.com.garnovio.japassou.empresas.trensurb.mvp.data.TrensurbNetworkImpl
import br.com.garnovio.japassou.empresas.trensurb.mvp.data.TrensurbRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Info
import br.com.garnovio.japassou.models.backend.Path
import br.com.garnovio.japassou.models.backend.Station
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter) : BaseModel {

    /**
     * Raw JSON text of the most recent fetch, kept after decoding.
     */
    override var result = ""
    private val site = Site()
    private val repository = TrensurbRepository(presenter.app.currentCompany.name, TrensurbNetworkImpl())

    suspend fun retrieveInfos() {
        result = ""
        presenter.info = Info()

        result = repository.fetchInfos()
        // An empty response decodes to null and fails the non-null check
        val info: Info = (if (result == "") null else json.decodeFromString<Info?>(result))!!
        presenter.info = info
    }

    suspend fun retrieveStations() {
        result = ""
        // Cleared before fetching so entries never pile up across repeated calls.
        presenter.stations.clear()

        result = repository.fetchStations()
        // As with info, an empty response throws here before addAll, so stations stay cleared.
        val stationsList: List<Station> = (if (result == "") null else json.decodeFromString<List<Station>?>(result))!!
        presenter.stations.addAll(stationsList)
    }

    suspend fun retrievePaths() {
        result = ""
        presenter.paths.clear()

        result = repository.fetchPaths()
        val pathsList: List<Path> = (if (result == "") null else json.decodeFromString<List<Path>?>(result))!!
        presenter.paths.addAll(pathsList)
    }

}
