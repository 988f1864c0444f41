/*
 * Bridges user-screen actions to UserModel and reports the share count back to the attached
 * activity.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.bases.BasePresenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserPresenter : BasePresenter() {

    private var model = UserModel(this)

    fun retrieveSharesCount(userID: String): Job = launch {
        // The blocking read runs on Dispatchers.IO, and the activity update runs back in the
        // launch context.
        val result = withContext(Dispatchers.IO){
            model.retrieveSharesCount(userID)
        }
        activity?.updateSharesCount(result)
    }

    fun cleanShares(userID:String) {
        model.cleanShares(userID)

        (activity as AppParentCompatActivity?)?.toastyShow("s","OK, compartilhamentos apagados!")
        // Shows 0 without reading the count again.
        activity?.updateSharesCount(0)

    }

}
