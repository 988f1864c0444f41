/*
 * Shows the timetable of the line held by the current company's presenter, filtered by direction
 * (BC or CB) and day type (UTE, SAB or DOM) that the user picks in two chip clouds. onCreate takes
 * the presenter from the current company, sets the toolbar, then runs initDefaults, initViews and
 * initListeners in that order. Refreshes go through filterHorarios, which refills the inherited
 * filtered list, inserts ads and scrolls near the current hour. The class also writes into
 * app.internal sharedData, search and foundData before starting location sharing or handing a
 * schedule to the base find handler.
 */
package br.com.garnovio.japassou.empresas.vianova

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator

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

import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken

import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo

import kotlinx.android.synthetic.main.activity_metroplan_times.*
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.alert

class VianovaTimesActivity: ScheduleBaseActivity() {

    /**
     * Replaced in onCreate by the company's presenter; the cast there throws ClassCastException if
     * that presenter is not a HorariosPresenter.
     */
    private var presenter = HorariosPresenter()
    private var adapter: HorariosAdapter? = null
    /**
     * Direction code: "BC" matches sentido chip 0 and "CB" matches chip 1; initDefaults overwrites
     * this default.
     */
    private var sentido = "BC"
    /**
     * Day code: "UTE", "SAB" and "DOM" match dias chips 0, 1 and 2.
     */
    private var dias = "UTE"
    /**
     * Filled from the saved search JSON in initDefaults; LinkedHashMap keeps key insertion order.
     */
    private var filter: MutableMap<String, String> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)
        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter
        // If reading linha's text or value throws, the toolbar falls back to the company name with
        // a fixed subtitle.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(), "<i>${presenter.linha.value.tuc()}</i>")
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        // initDefaults must run first, because initViews selects the initial chips from the
        // sentido and dias values it sets.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is rebuilt from the current chip state each time the
        // screen returns.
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
        when(item.itemId) {
            R.id.schedule_action_save -> {
                val data = mutableMapOf<String, String>()
                // Both entries are JSON-encoded; a null servico or linha is stored as an empty
                // string.
                data.put("servico", presenter.servico?.let { json.encodeToString(it) } ?: "")
                data.put("linha", presenter.linha?.let { json.encodeToString(it) } ?: "")
                initShortcutSaveDialog(app.currentCompany.name, data, presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share -> {
                    // filterIsInstance keeps only Schedule entries of filtered before the PDF is
                    // built.
                    sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.servico.text, presenter.linha.text, "", "")
            }
        }
        // The base handler still runs, so items not matched above keep their inherited behaviour.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {

        dias = when {
            Dates.today.isSaturday -> "SAB"
            Dates.today.isSunday -> "DOM"
            else -> "UTE"
        }

        // From a point offset by Duration(10, 12) after the start of today until the end of the
        // day, the default is CB; earlier in the day it is BC.
        sentido = if (((Dates.today.beginningOfDay + Duration(10, 12))..Dates.today.endOfDay).contains(Dates.today)) {
            "CB"
        } else "BC"

        // The new SharedData starts with hour "00:00"; the saved search below can replace that
        // hour.
        val localData = SharedData(app.currentCompany.name, "COM", sentido.tuc(), dias.tuc(), hour = "00:00")
        app.`internal`.sharedData = localData
        // If the presenter's line fields throw, fixed line ID and name values are used instead.
        app.`internal`.sharedData.lineID = try { presenter.linha.codigo.tuc() } catch (e: Exception) { App().crashlytics.recordException(e); "TR01E" }
        app.`internal`.sharedData.line = try { presenter.linha.nome.tuc() } catch (e: Exception) { App().crashlytics.recordException(e); "BERTO CIRIO X MORRETES X TSR X BOQ DO CAJU" }

        // Runs only when a saved search exists. Its filter is a JSON map whose "sharedData" entry
        // is itself JSON, the shape startLocationService writes, and only its hour is reused.
        app.`internal`.search?.let {
            val typeToken = object : TypeToken<Map<String, String>>() {}
            filter = app.gson.fromJson<MutableMap<String, String>>(it.filter, typeToken.type)
            app.`internal`.sharedData.hour = app.gson.fromJson<SharedData>(filter["sharedData"], SharedData::class.java).hour
        }
    }

    private fun initViews() {
        // The first lambda does nothing; the others pass the tapped Schedule to the route, share,
        // find, alarm and show-route handlers.
        adapter = HorariosAdapter(filtered, { }, { h: Schedule -> routeListener(h) }, { h: Schedule -> shareListener(h) }, { h: Schedule -> findListener(h) }, { h: Schedule, s: String -> alarmListener(h, s) }, { h: Schedule -> showRouteListener(h) })
        metroplan_times_horario_list.adapter = adapter
        metroplan_times_horario_list.scheduleLayoutAnimation()

        // SETUP CHIP CLOUD
        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        // Chip order has to match the index-to-code mapping in initListeners and the
        // setSelectedChip calls below.
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")
        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        metroplan_times_dias_chip.addChip("DOMINGOS")

        when (sentido) {
            "CB" -> metroplan_times_sentido_chip.setSelectedChip(1)
            else -> metroplan_times_sentido_chip.setSelectedChip(0)
        }
        when (dias) {
            "DOM" -> metroplan_times_dias_chip.setSelectedChip(2)
            "SAB" -> metroplan_times_dias_chip.setSelectedChip(1)
            else -> metroplan_times_dias_chip.setSelectedChip(0)
        }
    }

    private fun initListeners() {
        metroplan_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }
            // Tapping the selected chip deselects it, so the same index is selected again and one
            // direction stays chosen.
            override fun chipDeselected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                metroplan_times_sentido_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })
        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                dias = if (index == 1) "SAB" else if (index == 2) "DOM" else "UTE"
                filterHorarios(dias, sentido)
            }
            // Same re-selection as for direction, so one day type stays chosen.
            override fun chipDeselected(index: Int) {
                dias = if (index == 1) "SAB" else if (index == 2) "DOM" else "UTE"
                metroplan_times_dias_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The tag is "^" while the container is shown; each click flips the tag, the arrow
            // icon and the visibility.
            if (it.tag as String == "^") {
                metroplan_times_btn_filter_toggle.tag = "v"
                metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                metroplan_times_horario_container.hide()
            } else {
                metroplan_times_btn_filter_toggle.tag = "^"
                metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                metroplan_times_horario_container.show()
            }
        }
    }

    private fun filterHorarios(dias: String, sentido: String) {
        // Set first so that the early returns below leave the generic title instead of a stale
        // count.
        metroplan_times_horario_title.text = R.string.info_horarios.asString()
        metroplan_times_horario_linha.text =
                try {
                    // The via goes on a second line only when it is non-empty.
                    if (presenter.linha.via!!.isEmpty()) presenter.linha.nome else "${presenter.linha.nome}\n${presenter.linha.via}"
                } catch (ex: Exception) {
                    App().crashlytics.recordException(ex)
                    app.currentCompany.name.tuc()
            }

        try {
            // With no timetable loaded, the method returns before touching filtered or the
            // adapter.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // The count is taken before insertAds runs, so it counts only the matching schedules.
        metroplan_times_horario_title.text = "${filtered.size} Horários"

        // An empty result still notifies the adapter so the old rows are cleared.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // filtered is replaced by the list returned from insertAds, and searchForNearHour works on
        // that list to find the position to show.
        filtered = presenter.insertAds(this, filtered, R.string.ad_vianova_banner.asString())
        val position = searchForNearHour()
        adapter!!.updateFilters(position)
        metroplan_times_horario_list.smoothScrollTo(position)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // sharedData is filled before the dialog, so it keeps these values even when the user
        // answers "Não".
        app.`internal`.sharedData.direction = h.direction
        app.`internal`.sharedData.days = h.day
        app.`internal`.sharedData.hour = h.hour
        app.`internal`.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            positiveButton("Sim") {
                startService(Intent(this@VianovaTimesActivity, LocationService::class.java).setAction("br.com.garnovio.japassou.action.start"))
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.`internal`.isSharing = true
                // Marks this schedule's id as shared.
                app.`internal`.shares[app.`internal`.sharedData.id] = true
                val data = mutableMapOf<String, String>()
                data.put("linha", presenter.linha?.let { json.encodeToString(it) } ?: "")
                data.put("sharedData", app.`internal`.sharedData?.let { json.encodeToString(it) } ?: "")
                // Saved as the current search; initDefaults later reads this map's "sharedData"
                // entry back to restore the hour.
                app.`internal`.search = Shortcut("", app.currentCompany.name, json.encodeToString(data))

                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel)).bounceIn().interpolator(BounceInterpolator()).duration(500).start()

                // Refilters so the list is rebuilt after the sharing state changes.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    /**
     * foundData is overwritten field by field from the tapped schedule before the base handler
     * runs.
     */
    override fun findListener(h: Schedule) {
        app.`internal`.foundData.company = h.company
        app.`internal`.foundData.service = h.service
        app.`internal`.foundData.direction = h.direction
        app.`internal`.foundData.days = h.day
        app.`internal`.foundData.hour = h.hour
        app.`internal`.foundData.lineID = h.lineID
        app.`internal`.foundData.line = h.line
        app.`internal`.foundData.id = h.id
        super.findListener(h)
    }
}
