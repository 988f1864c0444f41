/*
 * A base presenter whose coroutines run on the main dispatcher under a single Job. It holds plain
 * references to the attached activity, fragment or service view. detachView clears all three and
 * cancels the Job, so any later launch in this scope is cancelled at once. insertAds places banner
 * ads into long lists.
 */
package br.com.garnovio.japassou.bases

import android.content.Context

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.models.JPResult

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BasePresenter: CoroutineScope {

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    var activity: BaseViewActivity? = null
    var fragment: BaseViewFragment? = null
    var service: BaseViewService? = null

    fun attachActivity(view: BaseViewActivity) {
        activity = view
    }

    fun attachFragment(view: BaseViewFragment) {
        fragment = view
    }

    fun attachService(view: BaseViewService) {
        service = view
    }

    fun detachView() {
        activity = null
        fragment = null
        service = null

        job.cancel()
    }

    var app: JPApplication = App()
    var result = JPResult()

    fun insertAds(context: Context, list: MutableList<Any>, unitID: String): MutableList<Any> {
        // Lists of 15 or fewer items come back unchanged. Longer lists are changed in place, and
        // the same instance is returned.
        if (list.isNotEmpty() && list.size > 15) {
            // Walking backward keeps lower indexes valid while inserting. For example, size 31
            // gets banners at 30 and then at 15.
            for (it in list.size - 1 downTo 15) {
                if (it % 15 == 0) {
                    val adView = AdView(context)
                    adView.adUnitId = unitID
                    adView.adSize = AdSize.BANNER
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                    list.add(it, adView)
                }
            }
        }
        return list
    }
}
