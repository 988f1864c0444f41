/*
 * Runs the blocking share read on the IO dispatcher and passes the result, which may be null, to
 * the activity on the main thread. Negative updates go straight to the model.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.SharedData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FindPresenter: BasePresenter() {
    internal var model = FindModel(this)

    fun shareRetrieve(sd: SharedData) = launch(Dispatchers.Main) {
        val data = withContext(Dispatchers.IO) { model.shareRetrieve(sd) }
        activity?.shareUpdate(data)
    }

    fun shareUpdateNegative(sd: SharedData, field: String, value: Any) {
        // No dispatcher switch here, so the model call runs on the caller's thread.
        model.shareUpdateNegative(sd, field, value)
    }
}
