/*
 * Shows a company's timetable filtered by direction and day type, with two chip groups driving the
 * filter. onCreate takes the presenter from the current company. initDefaults then picks day and
 * direction codes from today's date, initViews builds the adapter over the filtered list and
 * preselects chips, and initListeners wires the chip and toggle events. Every chip change and each
 * onResume call filterHorarios, which refills filtered from the presenter, inserts ads and scrolls
 * to the nearest hour. The sentido and dias codes are shared state read by the menu actions, the
 * sharing confirmation and reloadList.
 */
package br.com.garnovio.japassou.empresas.feitoria

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.feitoria.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.feitoria.mvp.HorariosPresenter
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

import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo

import kotlinx.android.synthetic.main.activity_feitoria_times.*

import org.jetbrains.anko.alert

class FeitoriaTimesActivity : ScheduleBaseActivity() {

    var presenter = HorariosPresenter()
    /**
     * Direction code; initDefaults replaces it with BC or CB, and direction chip index 0 maps to
     * BC and 1 to CB.
     */
    private var sentido = "TD"
    /**
     * Day-type code: UTE, SAB or DOM, matching day chip indices 0, 1 and 2.
     */
    private var dias = "UTE"
    /**
     * String pairs that are saved as a shortcut or serialized into app.internal.search;
     * initDefaults can also fill it from a stored search.
     */
    var filter: Map<String, String> = mutableMapOf()
    private lateinit var adapter: HorariosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feitoria_times)
        app.setupInterstitialAd()
        // Replaces the default presenter with the one the current company supplies; the cast
        // throws if it is another presenter type.
        presenter = app.currentCompany.pres() as HorariosPresenter
        // If building the toolbar from the line text throws, the error is recorded and the toolbar
        // falls back to the company name with a fixed subtitle.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(), "")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }
        // initDefaults must run before initViews, because the chip preselection reads the dias and
        // sentido values it sets.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refilters on every resume, so the list is rebuilt after returning to this screen.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // Shows the interstitial prepared in onCreate before the activity is torn down.
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.schedule_action_save -> {
                filter = mutableMapOf("linha" to presenter.linha.toJson())
                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }

            R.id.schedule_action_share -> {
                // Shares the current list as a PDF, keeping only Schedule entries and naming the
                // selected direction and days.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, "COM", presenter.linha.text, Directions.get(sentido), Days.get(dias))
            }

            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives SAB, Sunday gives DOM, and any other day gives UTE.
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }
        // Default direction depends on the time of day
        sentido = if (Dates.today in
                (Dates.today.beginningOfDay + Duration(10, 12))..Dates.today.endOfDay) "CB" else "BC"
        // Starts from a default SharedData; when a saved search exists, its filter map is parsed
        // and its sharedData entry supplies the hour and id used below.
        var sharedData = SharedData()
        if (app.internal.search != null) {
            filter = app.gson.fromJson(app.internal.search!!.filter, FilterTypeToken().type)
            sharedData = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }
        // Rebuilds the shared data from the current line and the chosen codes, so only the hour
        // and id carry over from a saved search.
        app.internal.sharedData = SharedData(app.currentCompany.name, "COM", sentido.tuc(), dias.tuc(), presenter.linha.value.tuc(), presenter.linha.text.tuc(), sharedData.hour, id = sharedData.id)
        app.internal.sharedID = sharedData.id
    }

    private fun initViews() {
        // The first callback does nothing; the others forward each tapped schedule to the matching
        // listener method.
        adapter = HorariosAdapter(
            filtered, { },
            { h -> routeListener(h) },
            { h -> shareListener(h) },
            { h -> findListener(h) },
            { h, value -> alarmListener(h, value) },
            { h -> showRouteListener(h) })
        feitoria_times_horario_list.adapter = adapter
        feitoria_times_sentido_chip.addChip("BAIRRO-CENTRO")
        feitoria_times_sentido_chip.addChip("CENTRO-BAIRRO")
        feitoria_times_dias_chip.addChip("ÚTEIS")
        feitoria_times_dias_chip.addChip("SÁBADOS")
        feitoria_times_dias_chip.addChip("DOMINGOS")
        // Index 0 is BAIRRO-CENTRO, matching BC; an unknown code falls back to 0.
        feitoria_times_sentido_chip.setSelectedChip(
            if (sentido == "BC") 0
            else if (sentido == "CB") 1
            else 0)
        // Indices follow the chip order ÚTEIS, SÁBADOS, DOMINGOS; an unknown code falls back to 0.
        feitoria_times_dias_chip.setSelectedChip(
            if (dias == "UTE") 0
            else if (dias == "SAB") 1
            else if (dias == "DOM") 2
            else 0)
    }

    private fun initListeners() {
        feitoria_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(i: Int) {
                sentido = if (i == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }

            // Selects the chip again, so tapping the already selected chip does not leave the
            // group without a choice.
            override fun chipDeselected(i: Int) {
                sentido = if (i == 0) "BC" else "CB"
                feitoria_times_sentido_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }
        })
        feitoria_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(i: Int) {
                dias = if (i == 1) "SAB" else if (i == 2) "DOM" else "UTE"
                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(i: Int) {
                dias = if (i == 1) "SAB" else if (i == 2) "DOM" else "UTE"
                feitoria_times_dias_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }
        })
        feitoria_times_btn_filter_toggle.setOnClickListener {
            // The tag holds the state: ^ means the filter container is shown, so a tap hides it
            // and switches the tag to v.
            val tag = it.tag as String
            if (tag == "^") {
                feitoria_times_btn_filter_toggle.tag = "v"
                feitoria_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                feitoria_times_horario_container.hide()
            } else {
                feitoria_times_btn_filter_toggle.tag = "^"
                feitoria_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                feitoria_times_horario_container.show()
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // Resets the title first, so the generic text stays when the method returns early.
        feitoria_times_horario_title.text = R.string.info_horarios.asString()
        // If reading the presenter's schedules throws, the error is recorded and the list is left
        // as it was.
        val emptyHorarios = try {
            presenter.horarios.isNullOrEmpty()
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }
        if (emptyHorarios) return
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        feitoria_times_horario_title.text = "${filtered.size} Horários"

        // With no matches the adapter is only refreshed, and ad insertion and scrolling are
        // skipped.
        if (filtered.isEmpty()) {
            adapter.notifyDataSetChanged()
            return
        }

        // The title count is set before ads are inserted, so it counts only the matched schedules.
        filtered = presenter.insertAds(this, filtered, R.string.ad_feitoria_banner.asString())
        // The nearest-hour index is looked up in the list that includes ads, then given to the
        // adapter and used as the scroll target.
        val indexOfNear = searchForNearHour()
        adapter.updateFilters(indexOfNear)
        feitoria_times_horario_list.smoothScrollTo(indexOfNear)

    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    /**
     * Copies the chosen schedule into the shared data before asking, so these values stay set even
     * if the user answers no.
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id
        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br>" +
                    "<br>Sentido: <strong>${h.direction}</strong>" +
                    "<br>Dias: <strong>${h.dayF}</strong>" +
                    "<br>Hora: <strong>${h.hour}</strong><br>").asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            // On confirmation the location service is started, the share is flagged by id, and the
            // line plus shared data are stored as the current search, which initDefaults reads
            // back on the next start.
            positiveButton("Sim") {
                val intent = Intent(this@FeitoriaTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.\nOlhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf("linha" to presenter.linha.toJson(), "sharedData" to app.internal.sharedData.toJson())
                app.internal.search = Shortcut("", app.currentCompany.name, app.gson.toJson(filter))
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()
                // Rebuilds the list after the sharing flags change.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    /**
     * Fills app.internal.foundData from the schedule before the inherited handler runs.
     */
    override fun findListener(h: Schedule) {
        with(app.internal.foundData) {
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
