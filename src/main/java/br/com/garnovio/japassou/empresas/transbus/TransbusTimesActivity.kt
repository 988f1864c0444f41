/*
 * Shows one line's bus timetable for the current company, narrowed by a day group and a direction
 * chosen from two chip rows. The company's HorariosPresenter supplies the schedules: initDefaults
 * picks today's day group and the first sorted direction, initViews builds the adapter and chips
 * from those values, and initListeners re-runs filterHorarios whenever a chip changes.
 * filterHorarios refills the filtered list, inserts ads and scrolls to the nearest hour. Row
 * callbacks lead either to location sharing, which stores a shortcut that initDefaults reads back
 * on a later start, or to the GPS finder screen.
 */
package br.com.garnovio.japassou.empresas.transbus

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.transbus.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.transbus.mvp.HorariosPresenter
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
import br.com.garnovio.japassou.extensions.toJson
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
import khronos.isSaturday
import khronos.isSunday

import kotlinx.android.synthetic.main.activity_transbus_times.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class TransbusTimesActivity : ScheduleBaseActivity() {

    /**
     * Created in initViews; filterHorarios dereferences it with !!, so it must not run before
     * initViews.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * Shortcut payload: a "linha" entry holding the line as JSON, plus a "sharedData" entry when
     * it is written by location sharing.
     */
    var filter = mutableMapOf<String, String>()

    var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * Current direction; it must match an entry of sentidos for the chip lookups in initViews and
     * the listeners to line up.
     */
    var sentido = ""
    private var sentidos = mutableListOf<String>()
    /**
     * Day-group code, one of "UTE", "SAB" or "DOM"; initDefaults replaces this default from
     * today's weekday.
     */
    var dias = "UTE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transbus_times)
        app.setupInterstitialAd()
        // Replaces the default presenter with the one the current company supplies, so every later
        // call reads that company's line and schedules.
        presenter = app.currentCompany.pres() as HorariosPresenter
        try {
            // If reading the line fails, the catch records the error and falls back to the company
            // name with a fixed subtitle.
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(),  "<i>${ presenter.linha.value.tuc() }</i>")
        }catch (e: Exception){
            App().crashlytics.recordException(e)
            setupToolbar(title =  app.currentCompany.name.tuc(), subtitle = "Horários" )
        }


        // Order matters: initViews builds its chips from sentidos and dias, which initDefaults
        // computes.
        initDefaults()

        initViews()
        initListeners()



    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the list is first filled here, and it is refreshed
        // after returning from another screen.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is requested before the activity finishes tearing down.
        app.interstitialAdShow()
        super.onDestroy()
    }


    /******************* MENU METHODS *********************/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId){
            R.id.schedule_action_save -> {
                // Saves only the line, so a shortcut made here restores the line but carries no
                // "sharedData" entry.
                filter = mutableMapOf(
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            } // Save filter
            R.id.schedule_action_share -> {
                // filterIsInstance keeps only Schedule rows, so ad entries inserted by
                // filterHorarios stay out of the PDF.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.linha.service, presenter.linha.text, Directions[sentido], Days[dias])
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initDefaults() {

        // Saturday maps to "SAB", Sunday to "DOM", and every other day to "UTE".
        dias = when{
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }
        sentido = try {
            // Directions are deduplicated and sorted, so the default is the alphabetically first
            // one; with no schedules, sentidos[0] throws and the catch yields "BAIRRO-CENTRO"
            // while sentidos stays empty.
            sentidos = presenter.horarios.map { it.direction }.distinct().sorted().toMutableList()
            sentidos[0]
        }catch (e: Exception){
            "BAIRRO-CENTRO"
        }
        var sharedData = SharedData()
        // A stored search (for example the shortcut written in startLocationService) supplies the
        // hour and id of an earlier share.
        if(app.internal.search != null){
            filter = app.gson.fromJson(app.internal.search!!.filter, object : TypeToken<MutableMap<String, String>>(){}.type)
            sharedData = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }
        // Seeds the shared-location data with the chosen direction and days, upper-cased, plus the
        // hour and id recovered from any stored search.
        app.internal.sharedData = SharedData(app.currentCompany.name, "CON", sentido.tuc(), dias.tuc(), presenter.linha.value.tuc(), presenter.linha.text.tuc(), sharedData.hour, id = sharedData.id)
        app.internal.sharedID = sharedData.id



    }

    private fun initViews(){

        adapter = HorariosAdapter(filtered,{}, { h -> routeListener(h) }, { h -> shareListener(h) }, {h -> findListener(h)}, {h, t: String -> alarmListener(h, t)}, {h-> gpsListener(h)}, {h-> showRouteListener(h)})
        transbus_times_horario_list.adapter = adapter
        sentidos.forEach {
            transbus_times_sentido_chip.addChip(it.tlc())
        }
        transbus_times_dias_chip.addChip("ÚTEIS")
        transbus_times_dias_chip.addChip("SÁBADOS")
        transbus_times_dias_chip.addChip("DOMINGOS")

        // Skipped when sentidos is empty, since indexOf would then give -1; otherwise sentido is
        // sentidos[0], so index 0 is selected.
        if(sentidos.isNotEmpty()) transbus_times_sentido_chip.setSelectedChip(sentidos.indexOf(sentido))
        // Indexes follow the order in which the three day chips were added above and the mapping
        // used by the day listeners.
        transbus_times_dias_chip.setSelectedChip(when(dias){
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })

    }

    private fun initListeners(){

        transbus_times_sentido_chip.setChipListener(object : ChipListener{
            // Deselecting the active chip selects it again, so one direction always stays chosen
            // and the list keeps matching it.
            override fun chipDeselected(p0: Int) {
                sentido = sentidos[p0]
                transbus_times_sentido_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(p0: Int) {
                sentido = sentidos[p0]
                filterHorarios(dias, sentido)
            }
        })

        transbus_times_dias_chip.setChipListener(object : ChipListener{
            override fun chipDeselected(p0: Int) {
                // Same index mapping as initViews: 1 is Saturday, 2 is Sunday, anything else is
                // weekdays.
                dias = when(p0){
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                transbus_times_dias_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(p0: Int) {
                dias = when(p0){
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }
        })

        // The button's tag records the state: "^" means the schedule container is shown, so a
        // click hides it and flips the arrow; "v" does the reverse.
        transbus_times_btn_filter_toggle.setOnClickListener { view ->
            if(view.tag as String == "^"){
                view.tag = "v"
                transbus_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                transbus_times_horario_container.hide()
            }else{
                view.tag = "^"
                transbus_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                transbus_times_horario_container.show()
            }
        }

    }

    fun filterHorarios(dias: String, sentido: String){
        // Reset first so an early return below leaves the default title instead of a stale count.
        transbus_times_horario_title.text = R.string.info_horarios.asString()

        try {
            if (presenter.horarios.isNullOrEmpty()) return
        }catch (e: Exception){
            App().crashlytics.recordException(e)
            return
        }

        // The list is cleared and refilled in place rather than replaced, so the adapter still
        // sees the same list until ads are inserted.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // Counted before ads are inserted, so the title gives only real schedules, for example "12
        // Horários".
        transbus_times_horario_title.text = "${filtered.size} Horários"

        // With no matches there is nothing to scroll to, so it only refreshes the now empty list.
        if(filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }
        filtered = presenter.insertAds(this, filtered, R.string.ad_transbus_banner.asString())
        // The index of the row nearest the current hour is handed to the adapter and scrolled to,
        // with ad rows already in the list.
        val i = searchForNearHour()
        adapter!!.updateFilters(i)
        transbus_times_horario_list.smoothScrollTo(i)

    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour =h.hour
        // The line label gets the abbreviation after a bar when there is one, for example "101"
        // with "X" gives "101 | X"; an empty abbreviation gives "101".
        app.internal.sharedData.line = "${h.line}" + (if(h.abbr.isNotEmpty()) " | ${h.abbr}" else "")
        app.internal.sharedData.id = h.id
        alert {
            title = "EXPERIMENTAL!!!"
            message =
                ("As seguintes informações estão corretas?" +
                "<br><br>Sentido: <strong>${h.direction}</strong>" +
                "<br>Dias: <strong>${h.dayF}</strong>" +
                "<br>Hora: <strong>${h.hour}</strong>" +
                "<br>").asHtml()
            // Not cancelable, so the user has to answer yes or no before sharing starts.
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                val intent = Intent(this@TransbusTimesActivity, LocationService::class.java).apply { action = "br.com.garnovio.japassou.action.start" }
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                // Marks this schedule's id as shared, and the stored Shortcut lets initDefaults
                // recover this hour and id on a later start.
                app.internal.shares[app.internal.sharedData.id] = true
                filter = mutableMapOf(
                    "linha" to presenter.linha.toJson(),
                    "sharedData" to app.internal.sharedData.toJson()
                )
                app.internal.search = Shortcut("", app.currentCompany.name, app.gson.toJson(filter))

                val fabCancel = findViewById<FloatingActionButton>(R.id.main_fab_cancel)
                fabCancel.show()
                // Shows the cancel button with a 500 ms bounce, then refreshes the list so the
                // shared state can be reflected.
                ViewAnimator.animate(fabCancel).bounceIn().interpolator(BounceInterpolator()).duration(500).start()
                filterHorarios(dias, sentido)

            }
        }.show()
    }



    override fun findListener(h: Schedule){
        // Fills the found-data record with the same line label format as sharing before the base
        // class handles the search.
        app.internal.foundData.apply {
            company = h.company
            service = h.service
            direction = h.direction
            days = h.day
            hour = h.hour
            lineID = h.lineID
            line = "${h.line}" + (if(h.abbr.isNotEmpty()) " | ${h.abbr}" else "")
            id = h.id
        }
        super.findListener(h)
    }


    fun gpsListener(h: Schedule){
        if(!hasPermission(ACCESS_FINE_LOCATION)){
            // Without permission it only requests it and returns; the settings dialog appears only
            // when the request is permanently denied, and the user must tap again after granting.
            requestPermission(ACCESS_FINE_LOCATION) { _, permanentlyDenied -> if(permanentlyDenied) showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.") }
            return
        }
        launch {
            // Load the tracks off the main thread before opening the finder
            withContext(Dispatchers.IO){ presenter.retriveTrilhas() }
            startActivity<TransbusFindActivity>("h" to (h?.let { json.encodeToString(it) } ?: ""))
        }
    }
}
