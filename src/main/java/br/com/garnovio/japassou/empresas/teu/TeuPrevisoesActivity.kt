/*
 * Shows arrival predictions for one stop, using the current company's presenter cast to
 * HorariosPresenter as the data source. onCreate sets up the toolbar, adapter and listeners. Each
 * onResume copies the presenter's filtered predictions into the inherited `filtered` list and
 * starts a 60-second timer that clicks the refresh button once. A refresh asks the presenter for
 * new data, rebuilds the adapter and reloads the list 2 seconds later. Adapter callbacks either
 * load an itinerary or open TeuFindActivity, and returning from it triggers another refresh.
 */
package br.com.garnovio.japassou.empresas.teu

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.teu.adapters.PrevisoesAdapter
import br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Prevision
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.views.RecyclerScheduleView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.internals.AnkoInternals

class TeuPrevisoesActivity : ScheduleBaseActivity() {

    private var adapter: PrevisoesAdapter? = null
    private var countDownTimer: CountDownTimer? = null
    private var filter: MutableMap<String, String> = mutableMapOf()
    /**
     * This default instance is replaced in onCreate by the current company's presenter.
     */
    private var presenter = HorariosPresenter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teu_previsoes)

        app.setupInterstitialAd().run {
            presenter = app.currentCompany.pres() as HorariosPresenter
            try {
                // The toolbar title and subtitle come from the presenter's `proxima` value and
                // text.
                val map = "PARADA cod <strong>" + presenter.proxima.value + "</strong>"
                val directionString = "<i>" + presenter.proxima.text.tuc() + "</i>"
                setupToolbar(app.currentCompany, map, directionString)
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
            }

            // initViews must run before filterPrevisoes, because filterPrevisoes calls
            // notifyDataSetChanged on the adapter with `!!`.
            initDefaults()
            initViews()
            initListeners()
        }
    }

    override fun onResume() {
        super.onResume().also {
            filterPrevisoes()
            initLocation()

            // onTick is empty, so only onFinish matters. The timer fires once per resume and is
            // not restarted after the refresh it triggers.
            countDownTimer = object : CountDownTimer(60.sec(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    try {
                        // Any exception from the lookup or the click is ignored.
                        findViewById<FloatingActionButton>(R.id.main_fab_refresh).performClick()
                    } catch (e: Exception) {
                    }
                }

            }.start()
        }
    }

    override fun onPause() {
        // Cancelling here stops the timer from clicking refresh while the activity is not visible.
        countDownTimer?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        app.interstitialAdShow()
        return super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 10003 is the request code gpsListener uses for TeuFindActivity. This branch refreshes
        // whatever the resultCode is.
        if (requestCode == 10003) {
            app.internal.fromShortcut = false
            // refresh previsoes
            findViewById<FloatingActionButton>(R.id.main_fab_refresh).performClick()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.schedule_action_save) {
            // Replaces the filter with a single "linha" entry holding the selected line as JSON,
            // or an empty string when no line is set.
            filter = mutableMapOf(
                "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
            )
            initShortcutSaveDialog(app.currentCompany.name, filter, (presenter.linha?.text ?: "").asHtml())
        }

        return super.onOptionsItemSelected(item)
    }

    fun initViews() {
        // The adapter wraps `filtered` directly. The empty lambdas ignore those callbacks. Every
        // call creates a new adapter rather than updating the old one.
        adapter = PrevisoesAdapter(filtered, { }, { h: Schedule -> routeLocalListener(h) }, { }, { h: Schedule ->
            gpsListener(h)
        }, { _: Schedule, _: String -> }, { }, { h: Schedule -> this.showRouteListener(h) })

        findViewById<RecyclerScheduleView>(R.id.teu_previsoes_horario_list).setAdapter(adapter)

        findViewById<FloatingActionButton>(R.id.main_fab_refresh).show()
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun initListeners() {
        findViewById<ImageView>(R.id.teu_previsoes_btn_filter_toggle).setOnClickListener {
            // The tag stores the toggle state: "^" means the container is shown and "v" means it
            // is hidden. Each click flips both the tag and the arrow icon.
            val tag = it.tag as String
            if (tag == "^") {
                findViewById<ImageView>(R.id.teu_previsoes_btn_filter_toggle).tag = "v"
                findViewById<ImageView>(R.id.teu_previsoes_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)
                findViewById<LinearLayout>(R.id.teu_previsoes_horario_container).hide()
            } else {
                findViewById<ImageView>(R.id.teu_previsoes_btn_filter_toggle).tag = "^"
                findViewById<ImageView>(R.id.teu_previsoes_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)
                findViewById<LinearLayout>(R.id.teu_previsoes_horario_container).show()
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.teu_previsoes_refresh).setColorSchemeResources(R.color.green_800, R.color.yellow_600, R.color.blue_400, R.color.orange_800)

        findViewById<FloatingActionButton>(R.id.main_fab_refresh).setOnClickListener {
            // The button stays disabled until the delayed block re-enables it, so refreshes cannot
            // overlap.
            findViewById<FloatingActionButton>(R.id.main_fab_refresh).isEnabled = false
            findViewById<SwipeRefreshLayout>(R.id.teu_previsoes_refresh).isRefreshing = true

            presenter.refreshPrevisoesAsync {
                initViews()

                // After 2000 ms, reloadList filters again and stops the swipe spinner.
                Handler().postDelayed({
                    reloadList()
                    findViewById<FloatingActionButton>(R.id.main_fab_refresh).isEnabled = true
                }, 2000)
            }
        }
    }

    private fun initDefaults() {
    }

    private fun filterPrevisoes() {
        // The info text is set first, so it remains when the method returns early with no
        // schedules.
        findViewById<TextView>(R.id.teu_previsoes_horario_title).text = R.string.info_previsoes.asString()

        try {
            // With null or empty `horarios`, `filtered` and the adapter are left as they were.
            if (presenter.horarios.isNullOrEmpty()) {
                return
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterPrevisoes())

        // The count is taken before ads are inserted. For example, 5 predictions show "5
        // Previsões" even though banners are added afterwards.
        findViewById<TextView>(R.id.teu_previsoes_horario_title).text = "${filtered.size} Previsões"

        when {
            filtered.isEmpty() -> {
                adapter!!.notifyDataSetChanged()
            }
            else -> {
                // insertAds returns a new list that replaces `filtered`, so initViews rebuilds the
                // adapter around it.
                filtered = presenter.insertAds(this, filtered, R.string.ad_teu_banner.asString())
                initViews()
            }
        }
    }

    override fun reloadList() {

        filterPrevisoes()

        findViewById<SwipeRefreshLayout>(R.id.teu_previsoes_refresh).isRefreshing = false
    }

    /**
     * This override does nothing here.
     */
    override fun startLocationService(h: Schedule) {

    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    fun gpsListener(h: Schedule) {
        // show permission popup
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The method returns whether or not permission is granted. Only the showSettings case
            // opens a dialog, so after granting the user has to tap again.
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { granted: Boolean, showSettings: Boolean ->
                if (showSettings) {
                    val message = "Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão."
                    showSettingsDialog(message)
                }
            }
            return
        }

        val previsoes = presenter.previsoes

        // get prevision with the requested line or empty obj
        val p = when {
            // The first prediction whose sgLin matches the schedule's lineID is used. If none
            // matches, an empty Prevision is used instead. The result is stored on the shared
            // presenter.
            previsoes.any { it.sgLin == h.lineID } -> previsoes.first { it.sgLin == h.lineID }
            else -> Prevision()
        }
        // set the prevision obj
        presenter.previsao = p

        // intent to show
        val hJson = json.encodeToString(h)
        // The schedule goes as JSON in extra "h" with request code 10003, so onActivityResult
        // refreshes on return.
        AnkoInternals.internalStartActivityForResult(this, TeuFindActivity::class.java, 10003, arrayOf("h" to hJson))
    }

    private fun routeLocalListener(h: Schedule) {
        // The progress dialog stays up until the itineraries arrive, and then the base class's
        // routeListener handles the schedule.
        progressShow("Aguarde, obtendo o itinerário")

        presenter.retrieveItinerariosAsync(h) {
            progressHide()
            routeListener(h)
        }
    }


}
