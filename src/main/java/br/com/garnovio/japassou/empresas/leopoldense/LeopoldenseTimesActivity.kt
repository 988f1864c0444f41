/*
 * Shows one bus line's timetable, filtered by direction and day type. The schedules come from the
 * presenter that the current company supplies. The defaults come from today's date and the time of
 * day, or from a saved search in app.internal. Each chip change, resume or started share calls
 * filterHorarios, which refills the base class's filtered list, inserts ads, and scrolls to the
 * entry that searchForNearHour picks. Starting a share writes the chosen schedule into
 * app.internal.sharedData and stores a Shortcut search, and initDefaults reads that search back on
 * the next launch.
 */
package br.com.garnovio.japassou.empresas.leopoldense

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.leopoldense.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.leopoldense.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.toJson
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.hours
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo
import kotlinx.android.synthetic.main.activity_leopoldense_times.*
import org.jetbrains.anko.alert

@SuppressLint("SetTextI18n")
class LeopoldenseTimesActivity : ScheduleBaseActivity() {

    /**
     * Created in initViews; filterHorarios dereferences it with !!, so it must not run before
     * initViews.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * JSON-string map that serves two uses: it is parsed from a saved search, and it is rebuilt
     * before saving a shortcut or starting a share.
     */
    var    filter   : MutableMap<String, String> = mutableMapOf()
    var    presenter: HorariosPresenter = HorariosPresenter()

    /**
     * Direction code, "BC" or "CB" once initDefaults runs; the initial "TD" is always overwritten
     * there.
     */
    var sentido = "TD"
    /**
     * Day code, one of "UTE", "SAB" or "DOM"; chip index 0, 1 and 2 map to these in that order.
     */
    var dias = "UTE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leopoldense_times)

        app.setupInterstitialAd()

        // An unchecked cast: if the company's presenter is not a HorariosPresenter, this throws a
        // ClassCastException here.
        presenter = app.currentCompany.pres() as HorariosPresenter
        
        try {
            // If reading the line text throws, the exception is recorded and the toolbar falls
            // back to the company name with "Horários".
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(), "")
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
        // Runs on every resume, so the list is rebuilt after onCreate and after returning from
        // other screens.
        filterHorarios(dias, sentido)

        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is requested before super.onDestroy, while the activity is still alive.
        app.interstitialAdShow()

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.schedule_action_save -> {
                // The shortcut saves only the line; it carries no sharedData entry.
                filter = mutableMapOf(
                    "linha" to presenter.linha.toJson()
                )
                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }

            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad entries inserted by insertAds, so the PDF holds
                // only Schedule rows for the current direction and days.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, "COM", presenter.linha.text, Directions[sentido], Days[dias])
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        dias = when {
            Dates.today.isSaturday -> "SAB"
            Dates.today.isSunday   -> "DOM"
            else                   -> "UTE"
        }

        // From noon until the end of the day the default direction is centro-bairro
        sentido = if ((Dates.today.beginningOfDay + 12.hours..Dates.today.endOfDay).contains(Dates.today)) "CB" else "BC"
        // Stays an empty SharedData when there is no saved search, so hour and id come from its
        // defaults.
        var data = SharedData()

        app.internal.also { int ->
            int.search?.let { search ->
                val filterType = object: TypeToken<MutableMap<String, String>>() {}.type
                // The saved filter is the map built in startLocationService, keyed "linha" and
                // "sharedData".
                filter = Gson().fromJson(search.filter, filterType)
                // If the saved map has no "sharedData" key, as in shortcuts saved from the menu,
                // this reads a null string.
                data = Gson().fromJson(filter["sharedData"], SharedData::class.java)
            }
        }

        // The codes are upper-cased with tuc; hour and id come over from the saved search, if any.
        app.internal.sharedData =
            SharedData(app.currentCompany.name, "COM", sentido.tuc(), dias.tuc(), presenter.linha.value.tuc(), presenter.linha.text.tuc(), data.hour, id = data.id)
        app.internal.sharedID = data.id
    }

    private fun initViews() {
        adapter = HorariosAdapter(
            filtered, { }, { routeListener(it) }, { shareListener(it) }, { findListener(it) }, { h, t -> alarmListener(h, t) }, { showRouteListener(it) })

        leopoldense_times_horario_list.adapter = adapter

        leopoldense_times_sentido_chip.addChip("BAIRRO-CENTRO")
        leopoldense_times_sentido_chip.addChip("CENTRO-BAIRRO")

        leopoldense_times_dias_chip.addChip("ÚTEIS")
        leopoldense_times_dias_chip.addChip("SÁBADOS")
        leopoldense_times_dias_chip.addChip("DOMINGOS")

        // Selects the chip that matches the default, for example "CB" selects index 1.
        leopoldense_times_sentido_chip.setSelectedChip(when(sentido) {
            "BC" -> 0
            "CB" -> 1
            else -> 0
        })
        leopoldense_times_dias_chip.setSelectedChip(when(dias) {
            "UTE" -> 0
            "SAB" -> 1
            "DOM" -> 2
            else  -> 0
        })
    }

    private fun initListeners() {
        leopoldense_times_sentido_chip.setChipListener(object: ChipListener {
            // Re-selects the tapped chip so that one direction chip stays selected, then
            // refilters.
            override fun chipDeselected(p0: Int) {
                sentido = when(p0) {
                    0 -> "BC"
                    else -> "CB"
                }
                leopoldense_times_sentido_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
            override fun chipSelected(p0: Int) {
                sentido = when(p0) {
                    0 -> "BC"
                    else -> "CB"
                }
                filterHorarios(dias, sentido)
            }
        })
        leopoldense_times_dias_chip.setChipListener(object: ChipListener {
            // Same rule as for direction: a deselect restores the selection, so one day chip stays
            // selected.
            override fun chipDeselected(p0: Int) {
                dias = when(p0) {
                    0 -> "UTE"
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                leopoldense_times_dias_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
            override fun chipSelected(p0: Int) {
                dias = when(p0) {
                    0 -> "UTE"
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }
        })
        leopoldense_times_btn_filter_toggle.setOnClickListener {
            // The tag must be set as a String, or this cast throws; "^" means the container is
            // shown.
            if (it.tag as String == "^") {
                leopoldense_times_btn_filter_toggle.tag = "v"
                leopoldense_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                leopoldense_times_horario_container.hide()
            } else {
                leopoldense_times_btn_filter_toggle.tag = "^"
                leopoldense_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                leopoldense_times_horario_container.show()
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // Set first, so when there are no schedules the title keeps this info text instead of a
        // count.
        leopoldense_times_horario_title.text = R.string.info_horarios.asString()

        try {
            // Reading horarios can throw; the error is recorded and the list keeps its previous
            // contents.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        // Counted before ads are added, so for example 12 schedules show "12 Horários" whatever
        // the number of ads.
        leopoldense_times_horario_title.text = "${filtered.size} Horários"

        if (filtered.isEmpty()) {
            // The adapter is still told about the emptied list, so old rows do not remain on
            // screen.
            adapter!!.notifyDataSetChanged()
            return
        }

        presenter.insertAds(this, filtered, R.string.ad_leopoldense_banner.asString()).also {
            // insertAds returns a list, and that list replaces filtered.
            filtered = it
        }

        // The same position feeds the adapter's updateFilters and the scroll target.
        val x = searchForNearHour()

        adapter!!.updateFilters(x)

        leopoldense_times_horario_list.smoothScrollTo(x)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // These fields are written before the dialog, so they stay changed even if the user taps
        // "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days      = h.day
        app.internal.sharedData.hour      = h.hour
        app.internal.sharedData.id        = h.id
        alert {
            title = "EXPERIMENTAL!!!"
            message = "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                Intent(this@LeopoldenseTimesActivity, LocationService::class.java).also { service ->
                    service.action = "br.com.garnovio.japassou.action.start"
                    startService(service)
                }
                toastyShow("s", "OK, você está compartilhando a linha.\nOlhe na barra de notificações.")

                app.internal.isSharing = true
                // Marks this schedule id as shared in app.internal.shares.
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf(
                    "linha"      to presenter.linha.toJson(),
                    "sharedData" to app.internal.sharedData.toJson()
                )
                // This search is what initDefaults parses on the next launch to restore the shared
                // hour and id.
                app.internal.search = Shortcut("", app.currentCompany.name, Gson().toJson(filter))


                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()

                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()

                // Refilters so the list reflects the new sharing state.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Copies the schedule's identity into app.internal.foundData before the base class handles
        // the find.
        app.internal.foundData.run {
            company      = h.company
            service      = h.service
            direction    = h.direction
            days         = h.day
            hour         = h.hour
            lineID       = h.lineID
            line         = h.line
            id           = h.id
        }
        super.findListener(h)
    }
}
