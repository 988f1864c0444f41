/*
 * Shows the departure times of the current company's line and lets the user filter them by
 * direction and by day type through two chip rows, keeping the list scrolled near the current
 * hour. onCreate takes the presenter from the current company, then initDefaults picks today's day
 * code and the first sorted direction, initViews builds the adapter and selects the matching
 * chips, and initListeners wires the chips to re-filter. Every refresh goes through
 * filterHorarios, which refills the shared filtered list from the presenter, inserts ads and
 * scrolls. Starting location sharing copies the chosen schedule into app.internal.sharedData and
 * stores a shortcut holding the line plus that shared data.
 */
package br.com.garnovio.japassou.empresas.teu

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.teu.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.isSaturday
import khronos.isSunday
import kotlinx.android.synthetic.main.activity_teu_times.*
import org.jetbrains.anko.alert

class TeuTimesActivity : ScheduleBaseActivity() {
    /**
     * Holds JSON strings under "linha" and optionally "sharedData"; it is loaded from
     * app.internal.search in initDefaults and rebuilt before saving a shortcut or starting to
     * share.
     */
    var filter: MutableMap<String, String> = mutableMapOf()
    var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * Selected direction, always an element of sentidos when any exist; stays empty when the
     * presenter has no schedules.
     */
    var sentido          : String            = ""
    private var sentidos         : MutableList<String>
            = mutableListOf()
    /**
     * Day code "UTE", "SAB" or "DOM", matching chip positions 0, 1 and 2 of the day chip row.
     */
    var dias             : String            = "UTE"
    private var adapter        : HorariosAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teu_times)

        app.setupInterstitialAd()

        // initDefaults and everything after it read linha and horarios from this presenter, so it
        // must be assigned first.
        presenter = app.currentCompany.pres() as HorariosPresenter

        try {
            // The linha!! calls throw when the line is null; the catch then shows the company name
            // with a generic title.
            setupToolbar(app.currentCompany, presenter.linha!!.text.tuc(),
                    "<i>" + presenter.linha!!.value.tuc() + "</i>")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }

        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list and the nearest-hour scroll with the current selection each time the
        // activity returns to the foreground.
        filterHorarios(dias, sentido)

        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is shown before the base teardown runs.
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
                // A shortcut saved from the menu keeps only the line, without any sharedData
                // entry.
                filter = mutableMapOf("linha" to presenter.linha.json())

                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha!!.text.asHtml())
            }
            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad entries inserted by insertAds, so the PDF gets
                // only Schedule rows; the direction and day codes are resolved through Directions
                // and Days.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, "",
                        presenter.linha!!.text, Directions[sentido], Days[dias])
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives "SAB", Sunday "DOM", any other day "UTE".
        dias = if (Dates.today.isSaturday()) {
            "SAB"
        } else if (Dates.today.isSunday()) {
            "DOM"
        } else {
            "UTE"
        }

        try {
            // Directions are deduplicated and sorted, e.g. [B, A, B] becomes [A, B] and A is
            // selected; with no schedules sentidos[0] throws, the direction chips are hidden and
            // sentido stays empty.
            sentidos = presenter.horarios.map { it.direction }.distinct().sorted().toMutableList()
            sentido = sentidos[0]
        } catch (e: Exception) {
            teu_times_sentido_chip!!.hide(true)
        }

        var sharedDataL = SharedData()

        // When a shortcut is present, its filter JSON is decoded so the hour and id stored under
        // "sharedData" by startLocationService can be restored.
        val shortcut = app.internal.search
        if (shortcut != null) {
            filter = app.gson.fromJson<MutableMap<String, String>>(shortcut.filter,
                    object : TypeToken<MutableMap<String, String>>() {}.type)!!

            sharedDataL = app.gson.fromJson<SharedData>(filter["sharedData"], SharedData::class.java)
        }

        // Shared data is rebuilt from the current line and selection; hour and id come from the
        // shortcut, otherwise from a fresh SharedData.
        app.internal.sharedData = SharedData(
                app.currentCompany.name,
                "", sentido.tuc(), dias.tuc(),
                presenter.linha!!.value.tuc(),
                presenter.linha!!.text.tuc(),
                sharedDataL.hour,
                id = sharedDataL.id
        )

        app.internal.sharedID           = sharedDataL.id
    }

    private fun initViews() {
        // The adapter receives the same filtered list object that filterHorarios clears and
        // refills; the first callback does nothing.
        adapter = HorariosAdapter(filtered,
            {},
            { h -> routeLocalListener(h) },
            { h -> shareListener(h) },
            { h -> findListener(h) },
            { h, v -> alarmListener(h, v) },
            { h -> gpsListener(h) },
            { h -> showRouteListener(h) })

        teu_times_horario_list!!.setAdapter(adapter)
        teu_times_horario_list!!.scheduleLayoutAnimation()

        // Chips are added in sentidos order, so a chip position indexes sentidos directly in the
        // listeners.
        for (s in sentidos)
            teu_times_sentido_chip!!.addChip(s.tlc())

        // Order must match the dias mapping used in initViews and initListeners: 0 UTE, 1 SAB, 2
        // DOM.
        teu_times_dias_chip!!.addChip("ÚTEIS")
        teu_times_dias_chip!!.addChip("SÁBADOS")
        teu_times_dias_chip!!.addChip("DOMINGOS")

        // Skipped when there are no directions, since indexOf would return -1.
        if (sentidos.isNotEmpty())
            teu_times_sentido_chip!!.setSelectedChip(sentidos.indexOf(sentido))

        teu_times_dias_chip!!.setSelectedChip(when (dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        teu_times_sentido_chip!!.setChipListener(object : ChipListener {
            override fun chipSelected(position: Int) {
                sentido = sentidos[position]

                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(position: Int) {
                // Deselecting the active chip selects it again, so one direction always stays
                // chosen and the list is refreshed.
                sentido = sentidos[position]
                teu_times_sentido_chip!!.setSelectedChip(position)

                filterHorarios(dias, sentido)
            }
        })
        teu_times_dias_chip!!.setChipListener(object : ChipListener {
            override fun chipSelected(position: Int) {
                dias = if (position == 1)
                    "SAB"
                else if (position == 2)
                    "DOM"
                else
                    "UTE"

                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(position: Int) {
                dias = if (position == 1)
                    "SAB"
                else if (position == 2)
                    "DOM"
                else
                    "UTE"
                // Same re-selection as the direction chips, keeping exactly one day type active.
                teu_times_dias_chip!!.setSelectedChip(position)

                filterHorarios(dias, sentido)
            }
        })

        teu_times_btn_filter_toggle!!.setOnClickListener {
            // Tag "^" means the panel is open; a click flips the tag, swaps the arrow icon and
            // hides or shows the container.
            if ((it.tag as String) == "^") {
                teu_times_btn_filter_toggle!!.tag = "v"
                teu_times_btn_filter_toggle!!.setImageResource(R.drawable.ic_arrow_down_black_24dp)

                teu_times_horario_container!!.hide()
            } else {
                teu_times_btn_filter_toggle!!.tag = "^"
                teu_times_btn_filter_toggle!!.setImageResource(R.drawable.ic_arrow_up_black_24dp)

                teu_times_horario_container!!.show()
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // Set first so that an early return leaves the generic title instead of a stale count.
        teu_times_horario_title!!.text = R.string.info_horarios.asString()

        try {
            // Access to horarios is wrapped because it may throw; an empty, null or failing list
            // leaves the current list untouched.
            if (presenter.horarios.isNullOrEmpty()) {
                return
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)

            return
        }

        // Cleared and refilled in place so the adapter, holding this same list, sees the new rows.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // Counted before ads are inserted, so the title reports schedules only.
        teu_times_horario_title!!.text = filtered.size.toString() + " Horários"

        if (filtered.isEmpty()) {
            // An empty result still needs a redraw, otherwise the previous rows would remain
            // visible.
            adapter!!.notifyDataSetChanged()

            return
        }

        filtered = presenter.insertAds(this, filtered, R.string.ad_teu_banner.asString())

        // The index is taken after ads are added, so it points into the list the adapter actually
        // shows.
        val index = searchForNearHour()

        adapter!!.updateFilters(index)
        teu_times_horario_list!!.smoothScrollTo(index)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // The schedule is copied into sharedData before the dialog, so these fields are updated
        // even when the user answers no.
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        // Line label, e.g. line "100" with abbr "X" gives "100 | X"; an empty abbr gives "100".
        app.internal.sharedData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | " + h.abbr else ""}"
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong>" +
                    "<br>Dias: <strong>${h.dayF}</strong>" +
                    "<br>Hora: <strong>${h.hour}</strong><br>").asHtml()
            isCancelable = false

            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                val intent = Intent(this@TeuTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"

                startService(intent)

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                // Marks sharing as active for this schedule id and stores a shortcut with the line
                // and sharedData, which initDefaults reads back to restore hour and id.
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf("linha" to presenter.linha.json(), "sharedData" to app.internal.sharedData.json())

                app.internal.search = Shortcut("", app.currentCompany.name, filter.json())

                main_fab_cancel!!.show()
                ViewAnimator.animate(main_fab_cancel)
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                // Re-filters so the list reflects the new sharing state.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // The tapped schedule is copied into foundData before the base handler runs.
        app.internal.foundData.company = h.company
        app.internal.foundData.service = h.service
        app.internal.foundData.direction = h.direction
        app.internal.foundData.days = h.day
        app.internal.foundData.hour = h.hour
        app.internal.foundData.lineID = h.lineID
        app.internal.foundData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | " + h.abbr else ""}"
        app.internal.foundData.id = h.id

        super.findListener(h)
    }

    fun gpsListener(h: Schedule) {
        // Only asks when the permission is missing; a denial opens a dialog pointing to the
        // settings, and when it is already granted nothing happens here.
        if (!hasPermission(ACCESS_FINE_LOCATION)) {
            requestPermission(ACCESS_FINE_LOCATION) { _, denied ->
                if (denied) {
                    showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.")
                }
            }
        }
    }

    private fun routeLocalListener(h: Schedule) {
        // The progress dialog stays up until the itinerary request calls back, then the route is
        // shown for the same schedule.
        progressShow("Aguarde, obtendo o itinerário")

        presenter.retrieveItinerariosAsync(h) {
            progressHide()
            routeListener(h)
        }
    }
}
