/*
 * Fetches the tracks for one variant off the main thread, then passes the listener a map whose
 * "trilha" entry holds that variant's track as JSON, or an empty string when none matches.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

internal suspend fun HorariosPresenter.loadMaps(variantID: String, listener: (MutableMap<String, String>?) -> Unit) {
    try { withContext(Dispatchers.IO) { model.retrieveTrilhas(variantID) } }
    catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        message = "<br>${ex.message}"
    } finally {
        // This lookup runs even after a failed fetch, so the listener is still called; a missing
        // track yields an empty string.
        val temp: Track? = trilhas.find { t -> t.variantID == variantID }
        val map: MutableMap<String, String> = mutableMapOf("trilha" to (temp.takeIf { t -> t != null }
                                                                  ?.run { json.encodeToString(this) }
                                                                  ?: ""))
        listener(map)
    }
}
