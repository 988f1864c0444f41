/*
 * Passes calls straight to LocationModel: the two reads return the model's answer, and create,
 * remove and update return nothing to their callers.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.SharedData

class LocationPresenter : BasePresenter() {

    /**
     * The model keeps this presenter so it can reach app.firebase.
     */
    private var model = LocationModel(this)

    fun shareExists(sd: SharedData): Boolean {
        return model.shareExists(sd)
    }

    fun shareRetrieveNegativates(sd: SharedData): MutableMap<String, Boolean> {
        return model.shareRetrieveNegativeList(sd)
    }

    fun shareCreate(sd: SharedData) {
        model.shareCreate(sd)
    }

    fun shareRemove(sd: SharedData) {
        model.shareRemove(sd)
    }


    fun shareUpdate(sd: SharedData, field: String, value: Any) {
        model.shareUpdate(sd, field, value)
    }
}
