/*
 * Shows the real-time schedule list of one line for the current company and lets the user save it
 * as a shortcut, share it as a PDF, or start sharing their location on a chosen departure.
 * onCreate takes the company's presenter, sets the toolbar, and seeds the shared-ride state from
 * any stored search. It then binds the adapter to `filtered` and fills that list from the
 * presenter's schedules. Much of the state lives on `app.internal` (sharedData, sharedID, search,
 * shares, foundData), so what this screen writes there is read again when the screen reopens.
 */
package br.com.garnovio.japassou.empresas.real

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.real.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.real.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_real_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class RealTimesActivity : ScheduleBaseActivity() {

    /**
     * Stays null until initViews runs; filterHorarios dereferences it with !!, so initViews must
     * come first.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * Maps "dia" and "linha", plus "sharedData" once sharing starts, to JSON strings; it is
     * rebuilt on each save and each share.
     */
    var filter: MutableMap<String, String> = mutableMapOf()
    var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_times)

        app.setupInterstitialAd()

        // The cast throws if the current company's presenter is not a HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // The subtitle wraps the day name in <i> tags for HTML rendering. Any failure is recorded
        // and the toolbar falls back to the company name with "Horários".
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(), "<i>".plus(Days.get(presenter.dia.text)).plus("</i>"))
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        // Order matters: initDefaults reads the presenter, initViews creates the adapter, and
        // initListeners ends by filling the list through that adapter.
        initDefaults()

        initViews()

        initListeners()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on creation.
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial ad is shown before the base teardown runs.
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.schedule_action_save -> {
                // A null day or line is stored as an empty string instead of JSON.
                filter = mutableMapOf("dia" to (presenter.dia?.let { json.encodeToString(it) } ?: ""), "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""))
                initShortcutSaveDialog(app.currentCompany.name, filter, (presenter.linha.text).asHtml())
            }
            R.id.schedule_action_share -> {
                sendAsPDF(presenter.horarios, "COMUM", presenter.linha.text, "", Days.get(presenter.dia.text))
            }
        }
        // The base class still receives every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        var sharedData = SharedData()
        val search = app.internal.search
        // A stored search replaces the filter with its decoded map, and hour and id come from its
        // "sharedData" entry. Without one, a default SharedData supplies them.
        if (search != null) {
            filter = app.gson.fromJson<MutableMap<String, String>>(search.filter, object : TypeToken<MutableMap<String, String>>() {}.type)!!
            sharedData = app.gson.fromJson<SharedData>(filter["sharedData"], SharedData::class.java)
        }
        // slice(0..2) is inclusive, so days keeps the first three characters, e.g. "Segunda"
        // becomes "Seg". A shorter text throws. Service "COM" and direction "BC" are fixed here.
        app.internal.sharedData = SharedData(company = app.currentCompany.name, service = "COM", direction = "BC", days = presenter.dia.text.slice(0..2), lineID = presenter.linha.value.tuc(), line = presenter.linha.text.tuc(), hour = sharedData.hour, id = sharedData.id)
        app.internal.sharedID = sharedData.id
    }

    internal fun initViews() {
        // The first two callbacks are no-ops; the other four forward a tapped schedule to this
        // activity's listeners.
        adapter = HorariosAdapter(filtered, {}, {}, { h -> shareListener(h) }, { h -> findListener(h) }, { h, t -> alarmListener(h, t) }, { h -> showRouteListener(h) })
        real_times_horario_list.setAdapter(adapter)
    }

    private fun initListeners() {
        real_times_btn_filter_toggle.setOnClickListener {
            // The tag must already be a String; "^" means the list is shown, so a click hides it
            // and flips the tag to "v".
            if (it.tag as String == "^") {
                real_times_btn_filter_toggle.tag = "v"
                real_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                real_times_horario_container.hide()
            } else {
                real_times_btn_filter_toggle.tag = "^"
                real_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                real_times_horario_container.show()
            }
        }

        filterHorarios()
    }

    private fun filterHorarios() {
        try {
            // An exception while reading the schedules is handled like an empty list: it is logged
            // and nothing is filled.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        filtered.clear()

        // Each schedule is numbered 0, 1, 2… in presenter order before ads are inserted. The
        // objects themselves are changed, so these positions count schedules only.
        var pos = 0
        presenter.horarios
                .map {
                    it.pos = pos++
                    it
                }
                .let { filtered.addAll(it.toMutableList()) }
        // The count is taken before ads are inserted, so ad rows are not counted.
        real_times_horario_title.text = "${filtered.size} Horários"
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        filtered = presenter.insertAds(this, filtered, R.string.ad_real_banner.asString())

        // The same nearest-hour value drives both the adapter's filter and the scroll target.
        val hh = searchForNearHour()
        adapter!!.updateFilters(hh)
        real_times_horario_list.smoothScrollTo(hh)
    }

    override fun startLocationService(h: Schedule) {
        // The tapped schedule is copied into sharedData before the dialog opens, so it stays there
        // even if the user answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.lineID = h.lineID
        app.internal.sharedData.line = h.line
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            this.title = "EXPERIMENTAL!!!"
            this.message = ("As seguintes informações estão corretas?<br><br>"
                    + "Dias: <strong>${h.dayF}</strong><br>"
                    + "Hora: <strong>${h.hour}</strong><br>").asHtml()
            this.isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                // Confirming starts the location service, marks sharing on for this schedule id,
                // and stores a search whose keys ("dia", "linha", "sharedData") are the ones
                // initDefaults decodes on the next open.
                val lService = Intent(this@RealTimesActivity, LocationService::class.java)
                lService.action = "br.com.garnovio.japassou.action.start"
                startService(lService)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf("dia" to (presenter.dia?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                        "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: ""))
                app.internal.search = Shortcut("", app.currentCompany.name, filter?.let { json.encodeToString<Map<String, String>>(it) } ?: "")
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel)).bounceIn().interpolator(BounceInterpolator()).duration(500).start()
                // The adapter is rebuilt so the list reflects the new sharing state.
                initViews()
            }

        }.show()
    }

    override fun findListener(h: Schedule) {
        // The tapped schedule's fields are recorded in foundData before the base listener runs.
        app.internal.foundData.apply {
            company = h.company
            service = h.service
            direction = h.direction
            days = h.day
            hour = h.hour
            lineID = h.lineID
            line = h.line
            id = h.id
        }
        super.findListener(h)
    }
}
