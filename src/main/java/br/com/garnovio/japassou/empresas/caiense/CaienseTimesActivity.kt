/*
 * Shows the bus timetable of the current company's selected line and lets the user filter it by
 * direction (`sentido`) and day type (`dias`). `onCreate` takes the presenter from
 * `app.currentCompany`, then `initDefaults` picks a direction and day type from the current date.
 * `initViews` builds the adapter over the inherited `filtered` list and the two chip groups, and
 * `initListeners` routes every chip change into `filterHorarios`. `filterHorarios` refills
 * `filtered` from the presenter, inserts ads and scrolls to the nearest hour. The activity also
 * saves the line as a shortcut, shares it as a PDF and, after confirmation, starts location
 * sharing for a chosen trip.
 */
package br.com.garnovio.japassou.empresas.caiense

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.metroplan.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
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
import br.com.garnovio.japassou.views.RecyclerScheduleView

import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo

import kotlinx.serialization.encodeToString

import org.jetbrains.anko.alert

class CaienseTimesActivity : ScheduleBaseActivity() {

    /**
     * Stays null until `initViews` runs. `filterHorarios` dereferences it with `!!`, so it only
     * works after `onCreate`, which is why the first refresh happens in `onResume`.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * Filter map decoded from a saved search in `initDefaults`. It is read only for its
     * "sharedData" entry.
     */
    private var filter: Map<String, String> = mutableMapOf()
    /**
     * Replaced in `onCreate` by the current company's presenter, so the default instance is never
     * used for filtering.
     */
    var presenter = HorariosPresenter()
    /**
     * Direction code: "BC" matches chip index 0 (BAIRRO-CENTRO) and "CB" matches index 1
     * (CENTRO-BAIRRO).
     */
    var sentido = "BC"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)
        app.setupInterstitialAd()
        presenter = app.currentCompany.pres() as HorariosPresenter
        try {
            setupToolbar(app.currentCompany, presenter.linha.text, "<i>${presenter.linha.value}</i>")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }
        initDefaults()
        initViews()
        initListeners()
    }

    /**
     * Refilters on every return to the screen, so the list and nearest-hour scroll follow the
     * current time.
     */
    override fun onResume() {
        super.onResume()
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Stores servico and linha as JSON strings, using "" when null. This is the same key
            // layout that `startLocationService` writes into `app.internal.search`.
            R.id.schedule_action_save -> initShortcutSaveDialog(app.currentCompany.name, mutableMapOf(
                    "servico" to if (presenter.servico == null) "" else json.encodeToString(presenter.servico),
                    "linha" to if (presenter.linha == null) "" else json.encodeToString(presenter.linha)), (presenter.linha.text).asHtml())
            // `filterIsInstance` drops the ad entries that `insertAds` mixed into `filtered`, so
            // only real schedules go into the PDF.
            R.id.schedule_action_share -> sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.servico.text, presenter.linha.text, "", "")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Day-type code: "UTE" weekdays, "SAB" Saturdays, "DOM" Sundays. It maps to chip indexes 0, 1
     * and 2.
     */
    private var dias = "UTE"

    private fun initDefaults() {
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // Example: at 09:00 the current time is before the noon bound, so `sentido` becomes "BC".
        // At 15:00 it falls inside the range, so it becomes "CB".
        val today = Dates.today
        // From noon (12 units of Calendar.HOUR after the start of the day) until the end of the day
        sentido = if (today in ((Dates.today.beginningOfDay + Duration(10, 12))..Dates.today.endOfDay)) "CB" else "BC"

        // Seeds the shared trip data from the defaults just chosen. The hour stays "00:00" unless
        // a saved search overrides it below.
        app.internal.sharedData = SharedData(app.currentCompany.name, "COM", sentido.tuc(), dias.tuc(), presenter.linha.value.tuc(), presenter.linha.text.tuc(), "00:00")
        val search = app.internal.search
        // A search exists after location sharing was confirmed. Its filter is decoded as a string
        // map, and its "sharedData" entry, itself JSON, is decoded again to restore the hour.
        if (search != null) {
            filter = Gson().fromJson(search.filter, FilterTypeToken().type)
            val shdd = Gson().fromJson(filter["sharedData"], SharedData::class.java)
            app.internal.sharedData.hour = shdd.hour
        }
    }

    private fun initViews() {
        // The adapter holds the `filtered` list object. The first callback is a no-op, and the
        // others forward to the route, share, find, alarm and show-route handlers.
        adapter = HorariosAdapter(filtered,
                { },
                { h: Schedule -> routeListener(h) },
                { h: Schedule -> shareListener(h) },
                { h: Schedule -> findListener(h) },
                { h: Schedule, t: String -> alarmListener(h, t) },
                { h: Schedule -> showRouteListener(h) }
        )
        findViewById<RecyclerScheduleView>(R.id.metroplan_times_horario_list).setAdapter(adapter)
        findViewById<RecyclerScheduleView>(R.id.metroplan_times_horario_list).scheduleLayoutAnimation()

        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).addChip("BAIRRO-CENTRO")
        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).addChip("CENTRO-BAIRRO")

        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).addChip("ÚTEIS")
        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).addChip("SÁBADOS")
        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).addChip("DOMINGOS")

        // Preselects the chips to match the defaults from `initDefaults`. Any unknown code falls
        // back to the first chip.
        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).setSelectedChip(when (sentido) {
            "BC" -> 0
            "CB" -> 1
            else -> 0
        })

        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).setSelectedChip(when (dias) {
            "UTE" -> 0
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).setChipListener(object : ChipListener {
            // Tapping the already selected chip would deselect it. Selecting the same index again
            // keeps one direction always active.
            override fun chipDeselected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }
        })

        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).setChipListener(object : ChipListener {
            // Same re-select rule as the direction chips, so a day type is always chosen.
            override fun chipDeselected(index: Int) {
                dias = when (index) {
                    0 -> "UTE"
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(index: Int) {
                dias = when (index) {
                    0 -> "UTE"
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }
        })

        findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag records the toggle state: "^" means the list is visible and a click
                // collapses it; any other tag expands it.
                if (view.tag as String == "^") {
                    findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).tag = "v"
                    findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)
                    findViewById<LinearLayout>(R.id.metroplan_times_horario_container).hide()
                } else {
                    findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).tag = "^"
                    findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)
                    findViewById<LinearLayout>(R.id.metroplan_times_horario_container).show()
                }
            }
        })
    }

    /**
     * Resets the title, then writes the line name, adding `via` on a second line when it is
     * non-empty. A null `via` throws at `!!` and falls back to the company name.
     */
    fun filterHorarios(dias: String, sentido: String) {
        findViewById<TextView>(R.id.metroplan_times_horario_title).text = R.string.info_horarios.asString()
        findViewById<TextView>(R.id.metroplan_times_horario_linha).text = try {
            if (presenter.linha.via!!.isEmpty())
                presenter.linha.text
            else
                "${presenter.linha.text}\n${presenter.linha.via}"
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }
        try {
            // With no schedules loaded, the list and title keep their previous state.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        // The count is taken before ads are inserted, so it shows only schedule entries.
        findViewById<TextView>(R.id.metroplan_times_horario_title).text = "${filtered.size} Horários"

        // For an empty result, the list is refreshed with no ads and no scrolling.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // The ads are placed in a new list that replaces `filtered` for the nearest-hour search.
        filtered = presenter.insertAds(this, filtered, R.string.ad_caiense_banner.asString())

        // The index of the schedule closest to now is both highlighted by the adapter and used as
        // the scroll target.
        val near = searchForNearHour()
        adapter!!.updateFilters(near)
        findViewById<RecyclerScheduleView>(R.id.metroplan_times_horario_list).smoothScrollTo(near)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    /**
     * Copies the chosen trip into the shared data before asking for confirmation. The copied
     * fields stay changed even if the user answers "Não".
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id
        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>" +
                    "Sentido: <strong>${h.direction}</strong><br>" +
                    "Dias: <strong>${h.dayF}</strong><br>" +
                    "Hora: <strong>${h.hour}</strong><br>").asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            // On confirmation, starts `LocationService` with the start action, marks sharing
            // globally and records this trip id as shared.
            positiveButton("Sim") {
                startService(Intent(this@CaienseTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                })
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                // Saves a search whose "sharedData" entry `initDefaults` later decodes to restore
                // the trip hour.
                app.internal.search = Shortcut("", app.currentCompany.name, json.encodeToString<Map<String, String>>(mutableMapOf(
                        "servico" to if (presenter.servico == null) "" else json.encodeToString(presenter.servico),
                        "linha" to if (presenter.linha == null) "" else json.encodeToString(presenter.linha),
                        "sharedData" to if (app.internal.sharedData == null) "" else json.encodeToString(app.internal.sharedData)
                )))
                // Reveals the cancel button with a 500 ms bounce, then refilters so the list
                // reflects the new sharing state.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                findViewById<FloatingActionButton>(R.id.main_fab_cancel)
                        .let {
                            ViewAnimator
                                    .animate(it)
                                    .bounceIn()
                                    .interpolator(BounceInterpolator())
                                    .duration(500)
                                    .start()
                        }
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    /**
     * Fills the shared found-trip record from the schedule before the base class handles the
     * lookup.
     */
    override fun findListener(h: Schedule) {
        val foundData = app.internal.foundData
        foundData.company = h.company
        foundData.service = h.service
        foundData.direction = h.direction
        foundData.days = h.day
        foundData.hour = h.hour
        foundData.lineID = h.lineID
        foundData.line = h.line
        foundData.id = h.id
        super.findListener(h)
    }
}
