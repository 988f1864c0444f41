/*
 * Base activity for company screens: on create it applies the current company's theme and status
 * bar color, and on destroy it clears the shortcut flag that the progress helpers read. It also
 * fetches share flags in the background into shared app state, gates the progress indicator, and
 * opens the web screen for a URL. The inner FilterViewHolder holds the views of one filter panel
 * and, for each Action, sets which of them are visible and which adapters they use. Its position
 * field is read by FilterViewHolderPreDrawListener to pick the row to click.
 */
package br.com.garnovio.japassou.empresas.traversal.activities

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.metroplan.MetroplanWebActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.empresas.traversal.adapters.StatesAdapter
import br.com.garnovio.japassou.enums.Action
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.hideWithAnimation
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.extensions.tlc

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.uiThread

open class CompanyBaseActivity : BaseViewActivity() {

    var filtro: Map<String, String>? = null

    var alreadyResumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views take this theme only if they are inflated after this call, so subclasses should
        // set their layout after super.onCreate.
        setTheme(app.currentCompany.themeID)
        try {
            // Setting statusBarColor needs API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
            // for that color to be drawn; any failure is sent to Crashlytics instead of ending
            // onCreate.
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = app.currentCompany.statusBarColorID.asColor()
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
        }
    }

    override fun onDestroy() {
        // Reset before leaving so the next screen does not suppress its progress indicator because
        // of this one.
        app.internal.fromShortcut = false
        super.onDestroy()
    }

    // Loads the share flags of the given company/service and notifies the listener on the UI thread.
    fun retrieveShare(company: String, service: String, listener: () -> Unit) {
        doAsync {
            // Builds the request path as ROOT_BASE + "/shares/list/" + company + "/" + service +
            // ".json" and blocks this background thread until the body arrives.
            val s = (app.firebase.ROOT_BASE + "/shares/list/" + company.tlc() + "/" + service.tlc() + ".json").openUrl()
            // Clearing first means an empty or "null" response leaves no flags from an earlier
            // company or service.
            app.internal.shares.clear()
            if (s.isNotEmpty() && s != "null") {
                // The "null" check matters because Gson returns null for a JSON null body, which
                // the !! would turn into an exception.
                app.internal.shares = Gson().fromJson<MutableMap<String, Boolean>>(s, object : TypeToken<MutableMap<String, Boolean>>() {}.type)!!
            }
            uiThread {
                listener()
            }
        }
    }

    // Progress is not shown when the screen was opened from a shortcut or a notification.
    fun filterProgressShow(message: String = "") {
        if (!app.internal.fromShortcut && !app.internal.fromNotification) {
            progressShow(message)
        }
    }

    fun filterProgressHide(log: String = "") {
        // Uses the same condition as filterProgressShow, so a show and its matching hide are
        // skipped together.
        if (!app.internal.fromShortcut && !app.internal.fromNotification) {
            progressHide(tag = log)
        }
    }

    fun filterToastyShow(type: String = "n", message: String, duration: Long = 4000L, listener: () -> Unit = {}) {
        toastyShow(type, message, duration, listener)
    }

    fun startWebActivity(company: String, url: String) {
        // An empty URL shows an error toast instead of opening the web screen.
        if (url == "") {
            toastyShow("e", "Houve um problema, tente mais tarde.")
            return
        }
        // Starts MetroplanWebActivity for a result with request code 10002 and passes the extras
        // "empresa" and "url".
        AnkoInternals.internalStartActivityForResult(this, MetroplanWebActivity::class.java, 10002, arrayOf("empresa" to company, "url" to url))
    }

    inner class FilterViewHolder(
        var name: String,
        var title: TextView,
        var list: RecyclerView?,
        var container: LinearLayout,
        var filter: Map<String, String>? = null,
        var titleText: String = "",
        var datePicker: CalendarView? = null,
        var letters: RecyclerView? = null,
        var states: RecyclerView? = null,
        var statesList: List<String>? = null,
        var lettersList: List<String>? = null
    ) {
        /**
         * A value of -1 means no row is targeted, and the pre-draw listener then finds no view
         * holder to click.
         */
        var position: Int = -1

        fun init(text: String) {
            container.hide()
            title.text = text.asHtml()
            letters?.show()
            states?.show()
            list?.show()
            datePicker?.show()
        }

        fun panel(action: Action, listener: (String) -> Unit) {
            panel(action, "", listener)
        }

        /**
         * The lambda fills the letterListener slot of the general panel, so it receives taps from
         * the AlphabetAdapter.
         */
        fun panel(action: Action, listener: (String) -> Unit, letters: List<String>) {
            lettersList = letters
            panel(action, "", listener)
        }

        fun panel(action: Action, list: List<String>, listener: (String) -> Unit) {
            statesList = list
            // An empty letter listener is passed, so this lambda fills the statesListener slot and
            // receives taps from the StatesAdapter.
            panel(action, "", {}, listener)
        }

        /**
         * HIDE and OPEN use titleText, while UPDATE uses the text argument. A new AlphabetAdapter
         * is built on each open. Action values that no branch handles do nothing.
         */
        fun panel(action: Action, text: String = "", letterListener: (String) -> Unit = {}, statesListener: (String) -> Unit = {}) {
            when (action) {
                Action.HIDE -> {
                    container.hide()
                    title.text = titleText.asHtml()
                    letters?.show()
                    // Only the states list is hidden here, and the letters, list and date picker
                    // stay visible.
                    states?.hide()
                    list?.show()
                    datePicker?.show()
                }
                Action.HIDE_ANIMATED -> {
                    container.hideWithAnimation(700L, 48.dpToPx(), 500f)
                    title.text = titleText.asHtml()
                    letters?.show()
                    states?.hideWithAnimation()
                    list?.show()
                    datePicker?.show()
                }
                Action.OPEN -> {
                    container.show()
                    title.text = titleText.asHtml()
                    val adapter1 = AlphabetAdapter { l -> letterListener(l) }
                    lettersList?.let { adapter1.replaceItems(it) }
                    letters?.adapter = adapter1
                    letters?.show()
                    list?.show()
                    datePicker?.show()
                }
                Action.OPEN_ANIMATED -> {
                    container.showWithAnimation(700L, 500f, 48.dpToPx())
                    title.text = titleText.asHtml()
                    val adapter1 = AlphabetAdapter { l -> letterListener(l) }
                    lettersList?.let { adapter1.replaceItems(it) }
                    letters?.adapter = adapter1
                    letters?.showWithAnimation()
                    list?.showWithAnimation()
                    datePicker?.showWithAnimation()
                }
                Action.UPDATE -> {
                    // UPDATE shows only the title and hides every list and the date picker.
                    title.text = text.asHtml()
                    title.showWithAnimation()
                    letters?.hide()
                    states?.hide()
                    list?.hide()
                    datePicker?.hide()
                }
                Action.UPDATE_STATES -> {
                    // A null statesList gives an empty adapter. The states list stays hidden until
                    // some other code shows it.
                    val adapter = StatesAdapter(statesList ?: ArrayList()) { s -> statesListener(s) }
                    states?.adapter = adapter
                    states?.hide()
                }
                else -> {
                }
            }
        }

        /**
         * A null o leaves position unchanged. Any other value resets it to -1, so a pending
         * pre-draw click finds no row.
         */
        fun performFilter(o: Any? = null, obj: Any? = null) {
            if (o == null) {
                return
            }
            position = -1
        }
    }
}
