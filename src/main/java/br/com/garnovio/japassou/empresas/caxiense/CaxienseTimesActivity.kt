/*
 * Shows one bus company's timetable between an origin and a destination, both held by a presenter,
 * with service chips to narrow the list. onCreate takes the presenter from the current company and
 * sets the toolbar. It then calls initDefaults, initViews and initListeners in that order, and
 * onResume filters the list for the selected service. The activity shares the `filtered` list,
 * `servico`, `servicos`, the `filter` map and `app.internal.sharedData` across these steps. The
 * menu saves the search as a shortcut or sends the list as a PDF, and startLocationService starts
 * location sharing after the user confirms.
 */
package br.com.garnovio.japassou.empresas.caxiense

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
import br.com.garnovio.japassou.bases.BaseHorariosAdapter
import br.com.garnovio.japassou.empresas.caxiense.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.caxiense.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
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
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class CaxienseTimesActivity : ScheduleBaseActivity() {

    /**
     * Created in initViews. filterHorarios dereferences it with !!, so initViews must run before
     * any filtering; onCreate does this before onResume.
     */
    private var adapter: HorariosAdapter? = null

    /**
     * Replaced in onCreate by a cast of app.currentCompany.pres(), so the current company must
     * supply a HorariosPresenter.
     */
    var presenter = HorariosPresenter()
    /**
     * Holds JSON strings under "origem", "destino" and sometimes "sharedData". It is rewritten by
     * initDefaults, the save action and startLocationService.
     */
    var filter: Map<String, String> = mutableMapOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_caxiense_times)

        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter

        try {
            // The result is thrown away. Indexing [0] throws when horarios is empty, which sends
            // control to the fallback toolbar with the company name instead of origin >
            // destination.
            presenter.horarios[0].lineID.replace(Regex("[^\\d]"), "")
            setupToolbar(app.currentCompany, "${presenter.origem.text} > ${presenter.destino.text}", "<i>Horários</i>")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }

        // initDefaults must come first, because initViews builds the chips from servicos and
        // selects servico.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        initLocation()
        // Re-filters on every resume, so the list is rebuilt for whatever servico is current.
        filterHorarios(servico)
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
                // Each endpoint is encoded with kotlinx json, and a null one becomes "". This map
                // has no "sharedData" key, unlike the one built in startLocationService.
                filter = mutableMapOf("origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
                    "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""))
                initShortcutSaveDialog(app.currentCompany.name, filter, "${presenter.origem.text} - ${presenter.destino.text}".asHtml())
            }
            // filterIsInstance keeps only Schedule rows, so ad entries mixed into filtered are
            // left out of the PDF.
            R.id.schedule_action_share -> sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, "", "${presenter.origem.text} > ${presenter.destino.text}", "", "")
        }

        // The base handler still runs for every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Distinct, sorted service names taken from the presenter's schedules, with one chip each.
     */
    private var servicos: List<String> = mutableListOf()
    /**
     * The selected service. It stays "" when there are no services.
     */
    private var servico: String = ""

    private fun initDefaults() {
        var data = SharedData()

        // When a saved search exists, the filter map is restored from its JSON, and SharedData is
        // read from that map's "sharedData" entry.
        app.internal.search?.let { i->
            filter = Gson().fromJson(i.filter, object : TypeToken<Map<String, String>>() {}.type)
            data = Gson().fromJson(filter["sharedData"], SharedData::class.java)
        }

        servicos = try {
            // For example, services B, A, B become [A, B] and servico becomes A. Any exception
            // while reading horarios leaves the list empty.
            presenter.horarios.map { schedule -> schedule.service }.distinct().sorted().toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }

        if (servicos.isNotEmpty()) servico = servicos[0]

        // Only hour and id carry over from the restored data. Every other field is rebuilt from
        // the company name and SharedData's defaults.
        app.internal.sharedData = SharedData(app.currentCompany.name, hour = data.hour,id = data.id)
        app.internal.sharedID = data.id
    }

    fun initViews() {
        // The adapter wraps the filtered list. The first two callbacks do nothing, while share,
        // find and alarm go to this activity's listeners.
        adapter = HorariosAdapter(filtered, {},{},{ shareListener(it) },{ findListener(it) },{ h, t -> alarmListener(h, t) })

        findViewById<RecyclerScheduleView>(R.id.caxiense_times_horario_list).setAdapter(adapter as BaseHorariosAdapter)

        // Chips are cleared first because initViews runs again after sharing starts, and re-adding
        // them would duplicate them.
        findViewById<ChipCloud>(R.id.caxiense_times_servico_chip).removeAllViews()

        for (s in servicos) {
            findViewById<ChipCloud>(R.id.caxiense_times_servico_chip).addChip(s.tlc())
        }

        // indexOf gives -1 when servico is not in the list, as with "" when there are no services.
        findViewById<ChipCloud>(R.id.caxiense_times_servico_chip).setSelectedChip(servicos.indexOf(servico))
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.caxiense_times_btn_filter_toggle).setOnClickListener {

            // The view's tag stores the arrow state, "^" or "v". Each click flips the tag and the
            // icon and hides or shows the schedule container.
            if ((it.tag as String) == "^") {
                findViewById<ImageView>(R.id.caxiense_times_btn_filter_toggle).tag = "v"
                findViewById<ImageView>(R.id.caxiense_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)
                findViewById<LinearLayout>(R.id.caxiense_times_horario_container).hide()
            } else {
                findViewById<ImageView>(R.id.caxiense_times_btn_filter_toggle).tag = "^"
                findViewById<ImageView>(R.id.caxiense_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)
                findViewById<LinearLayout>(R.id.caxiense_times_horario_container).show()
            }
        }

        findViewById<ChipCloud>(R.id.caxiense_times_servico_chip).setChipListener(object : ChipListener {
            override fun chipSelected(p: Int) {
                servico = servicos[p]
                filterHorarios(servico)
            }

            // Deselecting re-selects the same chip, so a service stays selected and the list is
            // filtered for it again.
            override fun chipDeselected(p: Int) {
                servico = servicos[p]
                findViewById<ChipCloud>(R.id.caxiense_times_servico_chip).setSelectedChip(p)
                filterHorarios(servico)
            }
        })
    }

    fun filterHorarios(servico: String) {
        // The title is reset first, so an early return below leaves the generic text in place.
        findViewById<TextView>(R.id.caxiense_times_horario_title).text = R.string.info_horarios.asString()

        val horarios: List<Schedule>?

        try {
            horarios = presenter.horarios

            // With no schedules it returns without clearing filtered, so the previous rows stay.
            if (horarios == null || horarios.isEmpty()) return

        }catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        // Cleared and refilled in place, so the adapter that holds this list sees the new rows.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(servico))

        // The count is taken before insertAds, so it includes no ad rows.
        findViewById<TextView>(R.id.caxiense_times_horario_title).text = "${filtered.size} Horários"

        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // insertAds returns the list with ads mixed in, and that list replaces filtered.
        filtered = presenter.insertAds(this, filtered, R.string.ad_caxiense_banner.asString())

        // One position, from the base class's nearest-hour search, is used both for the adapter's
        // update and for the scroll.
        val toScroll = searchForNearHour()

        adapter!!.updateFilters(toScroll)
        findViewById<RecyclerScheduleView>(R.id.caxiense_times_horario_list).smoothScrollTo(toScroll)
    }

    /**
     * A reload filters again by the service that is currently selected in servico.
     */
    override fun reloadList() {
        filterHorarios(servico)
    }

    /**
     * Copies the chosen schedule into sharedData before the dialog, so these fields change even
     * when the user answers "Não".
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.lineID = h.lineID
        app.internal.sharedData.line = h.line
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id
        app.internal.sharedData.service = h.service

        alert {
            title = "EXPERIMENTAL!!!"

            message = "As seguintes informações estão corretas?<br><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false

            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                // Starts LocationService with the custom start action.
                startService(Intent(this@CaxienseTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                })

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                // Marks this schedule's id as shared, in addition to the global isSharing flag.
                app.internal.shares[app.internal.sharedData.id] = true

                // Unlike the save action, this map includes "sharedData". Stored as
                // app.internal.search, it is what initDefaults restores later.
                filter = mutableMapOf("origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""), "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""), "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: ""))
                app.internal.search = Shortcut("", company = app.currentCompany.name, filter = filter?.let { json.encodeToString(it) } ?: "")

                // Reveals the cancel button and bounces it in over 500 ms.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()

                ViewAnimator
                    .animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()

                // Rebuilds the adapter over filtered and re-adds the chips.
                initViews()
            }
        }.show()


    }

    /**
     * Copies the schedule's fields into foundData before the base findListener runs, with days
     * taken from h.day.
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
