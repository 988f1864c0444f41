/*
 * Shows the departure list of one line, taken from the current company's presenter and filtered by
 * direction (BC or CB) and day type (UTE, SAB or DOM). onCreate seeds both filters from today's
 * date, builds the adapter and the two chip groups, and wires their listeners. Every refresh goes
 * through filterHorarios, which refills the inherited filtered list, inserts ads and scrolls to
 * the nearest hour. The fields sentido and dias are the state the chips write and each refresh
 * reads. app.internal.sharedData is seeded at start and overwritten when the user confirms sharing
 * a trip.
 */
package br.com.garnovio.japassou.empresas.metroplan

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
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
import com.google.gson.reflect.TypeToken

import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo

import org.jetbrains.anko.alert

/**
 * Screen for one line's schedules, adding location sharing and found-trip recording to the base
 * schedule screen.
 */
class MetroplanTimesActivity : ScheduleBaseActivity() {

    /**
     * Placeholder instance, replaced in onCreate by the current company's presenter.
     */
    private var presenter = HorariosPresenter()
    private var adapter: HorariosAdapter? = null
    private var sentido = "BC"
    /**
     * Day filter. Must be one of UTE, SAB or DOM for the chip index lookup in initViews to match.
     */
    private var dias = "UTE"
    /**
     * Parsed from a saved search in initDefaults, where only its sharedData entry is read.
     */
    private var filter: Map<String, String> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)
        app.setupInterstitialAd()

        // The cast throws if the company's presenter is another type.
        presenter = app.currentCompany.pres() as HorariosPresenter
        // If reading the line fails, the error is recorded and the toolbar falls back to the
        // company name and a generic title.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text, "<i>${presenter.linha.value}</i>")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }


        // initDefaults must run before initViews, because the initial chip selection reads sentido
        // and dias.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refiltering on every resume redraws the list with the current chip choices when the
        // screen returns to the front.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial ad is shown before the activity is torn down.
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
                // Null service or line becomes an empty JSON string, so the shortcut is still
                // saved.
                val pairs: Map<String, String> = mapOf(
                    "servico" to (presenter.servico?.json() ?: ""),
                    "linha" to (presenter.linha?.json() ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, pairs.toMutableMap(), presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad rows that insertAds mixed into filtered, so only
                // real schedules go into the PDF.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.servico.text, presenter.linha.text, "", "")
            }
        }
        // The superclass's result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives SAB, Sunday gives DOM, and any other day gives UTE.
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }
        // CB when the current time falls between the start of today shifted by Duration(10, 12)
        // and the end of today, otherwise BC.
        sentido = when {
            (Dates.today.beginningOfDay + Duration(10, 12)..Dates.today.endOfDay).contains(Dates.today) -> "CB"
            else -> "BC"
        }

        // dados iniciais usados no compartilhamento de linha
        app.internal.sharedData = SharedData(
            company = app.currentCompany.name,
            service = "COM",
            direction = sentido.tuc(),
            days = dias.tuc(),
            hour = "00:00"
        )
        // Falls back to an empty string when the line's value can't be read.
        app.internal.sharedData.lineID = try {
            presenter.linha.value.tuc()
        } catch (e: Exception) {
            ""
        }
        app.internal.sharedData.line = try {
            presenter.linha.text.tuc()
        } catch (e: Exception) {
            ""
        }
        // Runs only when a saved search exists. Its filter is the JSON map built in
        // startLocationService, and the hour stored under its sharedData key replaces the 00:00
        // default.
        app.internal.search?.let {
            filter = Gson().fromJson(it.filter, object: TypeToken<Map<String, String>>(){}.type)
            app.internal.sharedData.hour = Gson().fromJson(filter["sharedData"], SharedData::class.java).hour
        }
    }

    private fun initViews() {
        // The adapter is given the inherited filtered list. The first callback is a no-op, and the
        // others forward to the base screen's handlers.
        adapter = HorariosAdapter(
            filtered,
            { },
            { h -> routeListener(h) },
            { h -> shareListener(h) },
            { h -> findListener(h) },
            { h, t -> alarmListener(h, t) },
            { h -> showRouteListener(h) }
        )
        findViewById<RecyclerScheduleView>(R.id.metroplan_times_horario_list).setAdapter(adapter)

        // Chip order fixes the indexes used below: 0 is BAIRRO-CENTRO (BC) and 1 is CENTRO-BAIRRO
        // (CB).
        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).apply {
            addChip("BAIRRO-CENTRO")
            addChip("CENTRO-BAIRRO")
        }
        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).apply {
            addChip("ÚTEIS")
            addChip("SÁBADOS")
            addChip("DOMINGOS")
        }
        // Any value other than the known codes falls back to the first chip.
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
        // Chip index 0 maps to BC and every other index maps to CB.
        findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                // Tapping the chip that is already selected deselects it. Reselecting it keeps one
                // direction always active, and the list is refiltered either way.
                findViewById<ChipCloud>(R.id.metroplan_times_sentido_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                // Index 1 maps to SAB, 2 to DOM, and anything else to UTE.
                dias = when (index) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(index: Int) {
                dias = when (index) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                // Reselects the tapped day chip so one day type stays selected.
                findViewById<ChipCloud>(R.id.metroplan_times_dias_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        // The view's tag holds the toggle state as the string "^" or "v". It must be set to a
        // String in the layout, or the cast fails on the first click.
        findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setOnClickListener {
            if (it.tag as String == "^") {
                findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).tag = "v"
                findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)
                findViewById<LinearLayout>(R.id.metroplan_times_horario_container).hide()
            } else {
                findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).tag = "^"
                findViewById<ImageView>(R.id.metroplan_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)
                findViewById<LinearLayout>(R.id.metroplan_times_horario_container).show()
            }
        }
    }

    /**
     * Also called from onResume, the chip listeners, reloadList and after sharing starts.
     */
    fun filterHorarios(dias: String, sentido: String) {
        findViewById<TextView>(R.id.metroplan_times_horario_title).text = R.string.info_horarios.asString()
        // The via, when not empty, is shown on a second line under the line name.
        findViewById<TextView>(R.id.metroplan_times_horario_linha).text = try {
            if (!presenter.linha.via.isEmpty()) presenter.linha.text + "\n" + presenter.linha.via else presenter.linha.text
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }

        try {
            // With no schedules loaded, the method leaves the previous list untouched and keeps
            // the info title.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        // Clearing and refilling keeps the same list instance that was handed to the adapter.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        // The count is taken before ads are inserted, so ads are not counted.
        findViewById<TextView>(R.id.metroplan_times_horario_title).text = "${filtered.size.toString()} Horários"
        if (filtered.isEmpty()) {
            // An empty result still notifies the adapter so the old rows disappear. Ad insertion
            // and scrolling are skipped.
            adapter!!.notifyDataSetChanged()
            return
        }
        // filtered is reassigned to whatever insertAds returns.
        filtered = presenter.insertAds(this, filtered, R.string.ad_caiense_banner.asString())

        // The same position drives both the adapter's update and the scroll target.
        val pos = searchForNearHour()
        adapter!!.updateFilters(pos)
        findViewById<RecyclerScheduleView>(R.id.metroplan_times_horario_list).smoothScrollTo(pos)
    }

    /**
     * Refreshes with the current chip state.
     */
    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    /**
     * The tapped schedule is copied into sharedData before the dialog, so these values stay set
     * even if the user answers No.
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        // The dialog can't be dismissed without choosing. Only Yes starts the location service.
        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>" +
                          "Sentido: <strong>${h.direction}</strong><br>" +
                          "Dias: <strong>${h.dayF}</strong><br>" +
                          "Hora: <strong>${h.hour}</strong><br>")
                .asHtml()
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                val job = Intent(this@MetroplanTimesActivity, LocationService::class.java)
                job.action = "br.com.garnovio.japassou.action.start"
                startService(job)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                // Marks this schedule id as shared.
                app.internal.shares[app.internal.sharedData.id] = true

                // Same keys as the saved shortcut, plus sharedData. initDefaults reads this map
                // back to restore the shared hour.
                val pairs: Map<String, String> = mutableMapOf(
                    "servico" to (presenter.servico?.json() ?: ""),
                    "linha" to (presenter.linha?.json() ?: ""),
                    "sharedData" to (app.internal.sharedData?.json() ?: "")
                )
                // Storing this as the current search lets a later visit to the screen pick up the
                // shared trip's hour.
                app.internal.search = Shortcut("", app.currentCompany.name, pairs.json())
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel)).bounceIn().interpolator(BounceInterpolator())
                    .duration(500).start()
                // Refilters so the list reflects the new sharing state.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    /**
     * Copies every field of the chosen schedule into foundData before the base handler runs.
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
