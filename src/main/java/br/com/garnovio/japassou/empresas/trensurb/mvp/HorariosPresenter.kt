/*
 * Fetches backend info, and separately stations then paths, on the IO dispatcher inside coroutines
 * the presenter launches, then reports the result to the attached activity. Both methods reset and
 * write the shared message field, which stays empty when no exception occurs and otherwise holds
 * the error text prefixed with a line break tag.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Info
import br.com.garnovio.japassou.models.backend.Path
import br.com.garnovio.japassou.models.backend.Station
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {
    internal var model: HorariosModel = HorariosModel(this)

    var key: String = ""
    var stations: MutableList<Station> = mutableListOf()
    var paths: MutableList<Path> = mutableListOf()
    var info: Info = Info()
    var message = ""

    fun retrieveInfo() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveInfos() }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // The message is prefixed with an HTML line break before it is passed to the activity.
            message = "<br>${e.message}"
        } finally {
            // Runs on success and failure alike, and is skipped when no activity is attached.
            activity?.updateInfo(message)
        }
    }

    /**
     * Perform a call to api to get the stations and then the paths
     * @see paths
     * */
    fun retrieveStations() = launch {
        message = ""
        try {
            // Paths are fetched only after stations return; if the stations call throws, paths are
            // not requested.
            withContext(Dispatchers.IO) { model.retrieveStations(); model.retrievePaths() }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            activity?.updateStations(message)
        }
    }
}
