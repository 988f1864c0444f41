/*
 * Shows a company's bus timetable and lets the user filter it by direction ("BC"/"CB") and day
 * type ("UTE"/"SAB"/"DOM") through two chip groups. onCreate takes the presenter from
 * app.currentCompany and sets the toolbar. initDefaults then picks the day and direction from the
 * current date, time and any saved search, and writes them into app.internal.sharedData. initViews
 * builds the adapter over the inherited filtered list and preselects the chips, and initListeners
 * refilters on each chip change. The share and find handlers copy the chosen Schedule into
 * app.internal before starting LocationService or calling the base class.
 */
package br.com.garnovio.japassou.empresas.sogal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.sogal.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.sogal.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.toJsonString
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo
import khronos.Dates
import khronos.Duration
import kotlinx.android.synthetic.main.activity_sogal_times.*
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.alert

class SogalTimesActivity : ScheduleBaseActivity() {

    /**
     * Direction code: chip index 0 maps to "BC" and index 1 to "CB", both in initViews and in
     * initListeners.
     */
    private var sentido = "BC"
    /**
     * Day-type code: "UTE", "SAB" or "DOM", matching chip indexes 0, 1 and 2.
     */
    private var dias = "UTE"
    /**
     * Serialized into shortcuts and saved searches; the keys used here are "tipo", "linha" and
     * "sharedData".
     */
    private var filter: Map<String, String> = mutableMapOf()
    private var adapter: HorariosAdapter? = null
    private var presenter : HorariosPresenter = HorariosPresenter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sogal_times)

        app.setupInterstitialAd()
        // Must run before setupToolbar and initDefaults, which read presenter.linha; the cast
        // throws if the company's presenter is not a HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If reading linha throws, the exception is recorded and the toolbar uses the company name
        // passed through tuc with a fixed subtitle.
        try {
            setupToolbar(app.currentCompany, this.presenter.linha.text, "<i>" + this.presenter.linha.value + "</i>")
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            setupToolbar(null, tuc(app.currentCompany.name), "Horários")
        }
        // initDefaults must come first, because initViews preselects the chips from dias and
        // sentido.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refilters on every resume, so the list and the scroll position follow the current dias
        // and sentido.
        filterHorarios(this.dias, this.sentido)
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
            R.id.schedule_action_save -> {
                // The saved filter holds only tipo and linha as JSON, with an empty string when
                // either is null, and no sharedData key.
                this.filter = mutableMapOf(
                        "tipo" to (presenter?.tipo?.toJsonString() ?: ""),
                        "linha" to (presenter.linha?.toJsonString() ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, this.filter, asHtml(this.presenter.linha.text))
            }
            // Only Schedule items of filtered are exported, so any other item types in the list
            // are left out.
            R.id.schedule_action_share -> sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, "COM", this.presenter.linha.text, Directions[this.sentido], Days[this.dias])
        }

        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives "SAB", Sunday gives "DOM", and every other day gives "UTE".
        this.dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }
        // Times from beginningOfDay plus Duration(10, 12) up to endOfDay select "CB"; earlier
        // times select "BC".
        this.sentido = if (Dates.today in Dates.today.beginningOfDay + Duration(10, 12) .. Dates.today.endOfDay) "CB" else "BC"

        // With no saved search, hour and id come from a fresh SharedData; otherwise they come from
        // the search's filter and its embedded sharedData JSON.
        val search = app.internal.search
        val sharedData = if (search == null) SharedData()
        else {
            // A saved search needs a non-empty filter that contains a non-empty "sharedData"
            // entry; otherwise the !! on this line or the next throws.
            this.filter = (if (search.filter == "") null else json.decodeFromString<Map<String, String>?>(search.filter))!!
            this.filter["sharedData"]?.let { if (it == "") null else json.decodeFromString<SharedData?>(it) }!!
        }

        // Direction and days always come from the computed defaults; only hour and id are carried
        // over from the decoded data.
        app.internal.sharedData = SharedData(
            company = app.currentCompany.name,
            service = "COM",
            direction = tuc(this.sentido),
            days = tuc(this.dias),
            hour = sharedData.hour,
            id = sharedData.id
        ).apply {
            // lineID and line become empty strings when reading presenter.linha throws.
            this.lineID = try { tuc(this@SogalTimesActivity.presenter.linha.value) }
            catch (ex: Exception) { "" }
            this.line = try { tuc(this@SogalTimesActivity.presenter.linha.text) }
            catch (ex: Exception) { "" }
        }

        app.internal.sharedID = sharedData.id
    }

    private fun initViews() {
        // The adapter wraps the inherited filtered list, its first callback does nothing, and the
        // others route to the base-class listeners.
        adapter = HorariosAdapter(
                filtered,
                { },
                { routeListener(it) },
                { shareListener(it) },
                { findListener(it) },
                { h, t -> alarmListener(h, t) },
                { showRouteListener(it) }
        )
        sogal_times_horario_list.setAdapter(adapter)

        // Insertion order fixes the chip indexes the listeners rely on: 0 is BAIRRO-CENTRO ("BC")
        // and 1 is CENTRO-BAIRRO ("CB").
        sogal_times_sentido_chip.addChip("BAIRRO-CENTRO")
        sogal_times_sentido_chip.addChip("CENTRO-BAIRRO")
        sogal_times_dias_chip.addChip("ÚTEIS")
        sogal_times_dias_chip.addChip("SÁBADOS")
        sogal_times_dias_chip.addChip("DOMINGOS")

        sogal_times_sentido_chip.setSelectedChip(if (this.sentido == "CB") 1 else 0)
        sogal_times_dias_chip.setSelectedChip(when (this.dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        sogal_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(p0: Int) {
                this@SogalTimesActivity.sentido = if (p0 == 0) "BC" else "CB"
                this@SogalTimesActivity.filterHorarios(this@SogalTimesActivity.dias, this@SogalTimesActivity.sentido)
            }

            // Deselecting reselects the same chip, so one direction always stays selected, and the
            // list is refiltered.
            override fun chipDeselected(p0: Int) {
                this@SogalTimesActivity.sentido = if (p0 == 0) "BC" else "CB"
                sogal_times_sentido_chip.setSelectedChip(p0)
                this@SogalTimesActivity.filterHorarios(this@SogalTimesActivity.dias, this@SogalTimesActivity.sentido)
            }

        })
        sogal_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(p0: Int) {
                this@SogalTimesActivity.dias = when(p0) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                this@SogalTimesActivity.filterHorarios(this@SogalTimesActivity.dias, this@SogalTimesActivity.sentido)
            }

            // Same rule as for direction: the deselected day chip is selected again, so a day type
            // always stays active.
            override fun chipDeselected(p0: Int) {
                this@SogalTimesActivity.dias = when(p0) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                sogal_times_dias_chip.setSelectedChip(p0)
                this@SogalTimesActivity.filterHorarios(this@SogalTimesActivity.dias, this@SogalTimesActivity.sentido)
            }

        })
        // The button's String tag holds the toggle state; "^" means the list is shown, so a click
        // hides it and switches the tag to "v".
        sogal_times_btn_filter_toggle.setOnClickListener {
            if (it.tag as String == "^") {
                sogal_times_btn_filter_toggle.tag = "v"
                sogal_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                sogal_times_horario_container.hide()
            } else {
                sogal_times_btn_filter_toggle.tag = "^"
                sogal_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                sogal_times_horario_container.show()
            }
        }
    }

    override fun reloadList() {
        this.filterHorarios(this.dias, this.sentido)
    }

    fun filterHorarios(dias: String, sentido: String) {
        // Reset first, so the title keeps the info text if the method returns early.
        sogal_times_horario_title.text =  R.string.info_horarios.asString()

        try {
            // Leaves filtered and the adapter untouched when the presenter has no schedules or
            // reading them throws.
            if (this.presenter.horarios.isNullOrEmpty()) return
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            return
        }

        // Refilled from the presenter's filter for the given days and direction, e.g. ("SAB",
        // "CB").
        filtered.clear()
        filtered.addAll(this.presenter.filterHorarios(dias, sentido))

        // Counted before insertAds runs, so 25 matches show "25 Horários" whatever insertAds adds
        // later.
        sogal_times_horario_title.text =  "${filtered.size} Horários"

        // With no matches, the adapter is only notified, and no ads are inserted and no scroll
        // happens.
        if (filtered.isNullOrEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // filtered is replaced by the list that insertAds returns, before the nearest hour is
        // searched.
        filtered = this.presenter.insertAds(this, filtered, R.string.ad_sogal_banner.asString())

        // Scroll to the schedule closest to the current time
        val nearHour = searchForNearHour()
        adapter!!.updateFilters(nearHour)
        sogal_times_horario_list.smoothScrollTo(nearHour)
    }

    /**
     * The schedule is copied into sharedData before the dialog, so these fields stay changed even
     * if the user answers "Não".
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""}"
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = asHtml("As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>")
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            // On confirmation, starts LocationService with the start action and marks this
            // schedule's id as shared. It saves a search whose filter embeds sharedData, so
            // initDefaults can restore it later. It then shows the cancel button with a bounce and
            // refilters.
            positiveButton("Sim") {
                val intent = Intent(this@SogalTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf(
                        "tipo" to (presenter.tipo?.toJsonString() ?: ""),
                        "linha" to (presenter.linha?.toJsonString() ?: ""),
                        "sharedData" to (app.internal.sharedData?.toJsonString() ?: "")
                )
                app.internal.search = Shortcut("", app.currentCompany.name, this@SogalTimesActivity.filter.toJsonString())
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500).start()

                this@SogalTimesActivity.filterHorarios(this@SogalTimesActivity.dias, this@SogalTimesActivity.sentido)
            }
        }.show()
    }

    /**
     * Copies every identifying field of the schedule into foundData before the base class handles
     * it.
     */
    override fun findListener(h: Schedule) {
        app.internal.foundData.company = h.company
        app.internal.foundData.service = h.service
        app.internal.foundData.direction = h.direction
        app.internal.foundData.days = h.day
        app.internal.foundData.hour = h.hour
        app.internal.foundData.lineID = h.lineID
        app.internal.foundData.line = h.line
        app.internal.foundData.id = h.id
        super.findListener(h)
    }
}
