/*
 * Shows a bus line's schedule, filtered by a direction chip and a day-type chip, and refreshes
 * vehicle positions on a ten-second countdown. onCreate takes the presenter from the current
 * company and then runs initDefaults, initViews and initListeners in that order. That order
 * matters: initDefaults fills sentidos before initViews creates the chips, and initListeners
 * creates countDownTimer before onResume starts it. The fields dias and sentido hold the current
 * selection. They are read by filterHorarios, the save and share menu actions and the chip
 * listeners. A confirmed schedule can start LocationService, which stores its sharing data in
 * app.internal.
 */
package br.com.garnovio.japassou.empresas.stadtbus

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.stadtbus.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.stadtbus.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.toJson
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService

import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import khronos.Dates
import khronos.isSaturday
import khronos.isSunday

import kotlinx.android.synthetic.main.activity_stadtbus_times.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class StadtbusTimesActivity : ScheduleBaseActivity() {
    /**
     * Replaced in onCreate by the current company's presenter, so this default instance is only a
     * placeholder until then.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()
    private var adapter: HorariosAdapter? = null
    /**
     * Maps keys to JSON strings. It is rebuilt before saving a shortcut or starting a share, and
     * it is parsed back from app.internal.search in initDefaults.
     */
    var filter: MutableMap<String, String> = mutableMapOf()

    var sentido = ""
    /**
     * Day-type code: "UTE", "SAB" or "DOM". These map to day chips 0, 1 and 2 in both directions.
     */
    var dias = "UTE"
    /**
     * Distinct, sorted directions from the schedule. A direction chip's index is its index in this
     * list.
     */
    private var sentidos: MutableList<String> = mutableListOf()

    /**
     * Assigned in initListeners. onResume, onDestroy and findListener all use it, so it must be
     * set before the first onResume.
     */
    lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stadtbus_times)

        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter
        // If reading the line or city text throws, the exception is recorded and the toolbar falls
        // back to the company name and a generic title.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(), presenter.cidade.text.tuc())
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }

        initDefaults()
        initViews()
        initListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.schedule_action_save -> {
                // Null city or line values become empty strings instead of JSON.
                filter = mutableMapOf(
                    "cidade" to (presenter.cidade?.let { json.encodeToString(it) } ?: ""),
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }
            // filterIsInstance drops the ad entries that insertAds mixes into filtered, so only
            // Schedule rows go into the PDF. The direction and day codes are looked up in their
            // enums.
            R.id.schedule_action_share -> sendAsPDF(
                filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,
                presenter.cidade.text,
                presenter.linha.text,
                Directions[sentido],
                Days[dias]
            )
            else -> {
            }
        }
        // Both handled actions fall through to the superclass result rather than returning true.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the current selection on every resume, then restarts location and the position
        // countdown.
        filterHorarios(dias, sentido)

        initLocation()
        countDownTimer.start()
    }

    override fun onDestroy() {
        // Cancelling stops further ticks and the onFinish fetch while the activity is being
        // destroyed.
        countDownTimer.cancel()

        app.interstitialAdShow()

        super.onDestroy()
    }

    private fun initDefaults() {
        // On a Saturday this gives "SAB", so day chip 1 is preselected in initViews.
        dias = when {
            Dates.today.isSaturday -> "SAB"
            Dates.today.isSunday -> "DOM"
            else -> "UTE"
        }
        // Directions such as ["CENTRO-BAIRRO", "BAIRRO-CENTRO", "CENTRO-BAIRRO"] become
        // ["BAIRRO-CENTRO", "CENTRO-BAIRRO"], and sentido is "BAIRRO-CENTRO". With no schedules,
        // sentidos[0] throws, sentidos stays empty and the fallback direction is used.
        try {
            sentidos =
                presenter.horarios.map { it.direction }.distinct().sorted().toMutableList()
            sentido = sentidos[0]
        } catch (e: Exception) {
            sentido = "BAIRRO-CENTRO"
        }

        // Stays empty unless a saved search exists. In that case its filter's "sharedData" entry,
        // written by startLocationService, supplies the hour and id to restore.
        var data = SharedData()
        app.internal.search?.also {
            filter = Gson().fromJson(it.filter, object : TypeToken<MutableMap<String, String>>() {}.type)
            data = Gson().fromJson(filter["sharedData"], SharedData::class.java)
        }

        app.internal.sharedData = SharedData(
            company = app.currentCompany.name,
            service = "CON",
            direction = sentido.tuc(),
            days = dias.tuc(),
            lineID = presenter.linha.value.tuc(),
            line = presenter.linha.text.tuc(),
            hour = data.hour,
            id = data.id
        )
        app.internal.sharedID = data.id
    }

    private fun initViews() {
        // The timer runs 10.sec() milliseconds, and onTick reports elapsed time, so the bar fills
        // as elapsed time approaches this maximum.
        stadtbus_times_progress.max = 10000
        // The adapter is given the inherited filtered list. filterHorarios later clears and
        // refills that same list in place.
        adapter = HorariosAdapter(
            this.filtered,
            { },
            { _h -> routeListener(_h) },
            { _h -> shareListener(_h) },
            { _h -> findListener(_h) },
            { _h1, _h2 -> alarmListener(_h1, _h2) },
            { _h -> gpsListener(_h) },
            { _h -> showRouteListener(_h) }
        )
        stadtbus_times_horario_list.setAdapter(adapter)

        // Chips are added in sentidos order, so a chip's index selects sentidos[index] in the
        // listener.
        sentidos.forEach { stadtbus_times_sentido_chip.addChip(it.tlc()) }
        // This order must stay in step with the 0/1/2 mapping to "UTE", "SAB" and "DOM" used here
        // and in initListeners.
        stadtbus_times_dias_chip.addChip("ÚTEIS")
        stadtbus_times_dias_chip.addChip("SÁBADOS")
        stadtbus_times_dias_chip.addChip("DOMINGOS")

        // With no directions there are no chips, and indexOf would return -1, so selection is
        // skipped.
        if (sentidos.isNotEmpty()) {
            stadtbus_times_sentido_chip.setSelectedChip(sentidos.indexOf(sentido))
        }
        stadtbus_times_dias_chip.setSelectedChip(
            when (dias) {
                "SAB" -> 1
                "DOM" -> 2
                else -> 0
            }
        )
    }

    private fun initListeners() {
        // Refreshes the vehicle positions every 10 seconds, showing the progress until the next refresh
        countDownTimer = object : CountDownTimer(10.sec(), 10) {
            override fun onTick(millisUntilFinished: Long) {
                // With 4000 ms left, the bar shows 10.sec() − 4000 elapsed, i.e. 6000 on the 10000
                // scale.
                stadtbus_times_progress.progress = (10.sec() - millisUntilFinished).toInt()
            }

            override fun onFinish() {
                // Positions are fetched off the main thread, and the list is notified back on the
                // launching context. Fetch errors are swallowed, so the countdown still restarts.
                launch {
                    try {
                        withContext(Dispatchers.IO) {
                            presenter.retrievePositions()
                        }
                        adapter?.notifyDataSetChanged()
                    } catch (e: Exception) {
                    }
                    stadtbus_times_progress.progress = 0
                    // The timer restarts only after the position fetch and list refresh finish,
                    // failed or not, so two fetches never overlap and the bar begins again from 0.
                    countDownTimer.start()
                }
            }
        }
        stadtbus_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(p0: Int) {
                sentido = sentidos[p0]
                filterHorarios(dias, sentido)
            }

            // Tapping the selected chip deselects it; reselecting it here keeps exactly one
            // direction active.
            override fun chipDeselected(p0: Int) {
                sentido = sentidos[p0]
                stadtbus_times_sentido_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
        })
        stadtbus_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(p0: Int) {
                dias = when (p0) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }

                filterHorarios(dias, sentido)
            }

            // Same as the direction chips: deselecting reselects, so one day type always stays
            // chosen.
            override fun chipDeselected(p0: Int) {
                dias = when (p0) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }

                stadtbus_times_dias_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
        })
        // The tag "^" marks the container as shown. A click hides it and sets the tag to "v", and
        // any other tag shows it again. The tag must be a String or the cast fails.
        stadtbus_times_btn_filter_toggle.setOnClickListener {
            when (it.tag as String) {
                "^" -> {
                    stadtbus_times_btn_filter_toggle.tag = "v"
                    stadtbus_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                    stadtbus_times_horario_container.hide()
                }
                else -> {
                    stadtbus_times_btn_filter_toggle.tag = "^"
                    stadtbus_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                    stadtbus_times_horario_container.show()
                }
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // The title is reset first, so an early return leaves the default text instead of a stale
        // count.
        stadtbus_times_horario_title.text = R.string.info_horarios.asString()

        try {
            // With no schedules (or if reading them throws, which is recorded), filtered and the
            // adapter are left as they were.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // The count is taken before ads are inserted; for example, 12 schedules plus ad rows still
        // read "12 Horários".
        stadtbus_times_horario_title.text = "${filtered.size} Horários"

        // An empty result only refreshes the adapter and skips ad insertion, index search and
        // scrolling.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        filtered = presenter.insertAds(
            this,
            filtered,
            R.string.ad_stadtbus_banner.asString()
        )

        // The index comes from the inherited searchForNearHour over the list with ads. It is
        // passed to the adapter and used as the scroll target.
        val i = searchForNearHour()

        adapter!!.updateFilters(i)

        stadtbus_times_horario_list.smoothScrollTo(i)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    /**
     * Copies the tapped schedule into the shared data before asking for confirmation, so
     * LocationService can read it once started.
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        // With line "101" and abbr "X", this yields "101 | X". With an empty abbr, it yields just
        // "101".
        app.internal.sharedData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""}"
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message =
                "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>"
                    .asHtml()

            // The dialog can only be closed with a button; "Não" changes nothing except showing a
            // toast.
            isCancelable = false

            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                startService(
                    Intent(this@StadtbusTimesActivity, LocationService::class.java)
                        .setAction("br.com.garnovio.japassou.action.start")
                )

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                // Marks sharing as active globally and for this schedule id.
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true

                filter = mutableMapOf(
                    "cidade" to (presenter.cidade?.let { json.encodeToString(it) } ?: ""),
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                    "sharedData" to app.internal.sharedData.toJson()
                )

                // Saving the filter with sharedData as the current search lets initDefaults
                // restore the shared hour and id the next time this screen opens.
                app.internal.search = Shortcut("", app.currentCompany.name, Gson().toJson(filter))

                main_fab_cancel.show()
                ViewAnimator.animate(main_fab_cancel)
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()

                // Re-filters so the list is rebuilt now that the sharing flags have changed.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Copies the schedule into foundData; the line label uses the same "line | abbr" rule as
        // startLocationService.
        app.internal.foundData.apply {
            company = h.company
            service = h.service
            direction = h.direction
            days = h.day
            hour = h.hour
            lineID = h.lineID
            line = "${h.line}${if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""}"
            id = h.id
        }

        // Stops the position countdown before handing off to the base class; onResume starts it
        // again.
        countDownTimer.cancel()
        super.findListener(h)
    }

    /**
     * With fine location permission, trails are loaded on the IO dispatcher, and the schedule is
     * then passed as JSON under "h" to StadtbusFindActivity. Without it, permission is requested,
     * and a denial opens a settings dialog.
     */
    fun gpsListener(h: Schedule) {
        when {
            this.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) -> {
                launch {
                    withContext(Dispatchers.IO) {
                        presenter.retriveTrilhas()
                    }
                    startActivity<StadtbusFindActivity>(
                        "h" to json.encodeToString(h)
                    )
                }
            }
            else -> {
                requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) { _, denied: Boolean ->
                    if (denied) {
                        showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.")
                    }
                }
            }
        }
    }
}
