/*
 * Shows one company's bus timetable for the chosen line, split by direction, and lets the user
 * save a shortcut, share the list as a PDF or start sharing a departure. onCreate takes a
 * HorariosPresenter from the current company and sets the toolbar. It then runs initDefaults,
 * initViews and initListeners in that order. Every onResume and every direction change reruns
 * filterHorarios, which refills the inherited filtered list from the presenter, inserts ad rows
 * and scrolls to the nearest hour. State shared with other screens lives in app.internal:
 * sharedData, foundData, search, shares and isSharing.
 */
package br.com.garnovio.japassou.empresas.transcal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.transcal.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.transcal.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.encodeToJSON
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.services.LocationService
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.plus
import khronos.rangeTo
import kotlinx.android.synthetic.main.activity_transcal_times.*
import org.jetbrains.anko.alert

@Suppress("DEPRECATION")
class TranscalTimesActivity : ScheduleBaseActivity() {

    private var adapter: HorariosAdapter? = null

    /**
     * Holds either "BC" or "CB"; chip position 0 maps to "BC" and position 1 to "CB".
     */
    var sentido = "BC"

    var presenter = HorariosPresenter()

    /**
     * Map of JSON strings describing the current selection; it is rebuilt before saving or
     * sharing, and parsed back from app.internal.search in initDefaults.
     */
    var filter: MutableMap<String, String> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transcal_times)

        app.setupInterstitialAd()

        // The cast throws if the company's presenter is of another type; it must run before
        // setupToolbar, which reads presenter.linha.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If reading the line fails, the error is recorded and the toolbar falls back to the
        // company name with a plain "Horários" subtitle.
        try {
            setupToolbar(app.currentCompany,
                presenter.linha.text,
                "<i>" + presenter.linha.value + "</i>")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(null,
                app.currentCompany.name.tuc(),
                "Horários")
        }

        // initDefaults must come first because initViews selects the direction chip from the
        // sentido it sets.
        initDefaults()

        initViews()

        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // Filtering here rather than in onCreate refreshes the list each time the screen comes
        // back to the front.
        filterHorarios(sentido)

        initLocation()
    }

    override fun onDestroy() {
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.schedule_action_save ->
            {
                // A null selection becomes an empty string, so the map always has the same five
                // keys.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.encodeToJSON<Base>() ?: ""),
                    "rua" to (presenter.rua?.encodeToJSON<Base>() ?: ""),
                    "trajeto" to (presenter.trajeto?.encodeToJSON<City>() ?: ""),
                    "servico" to (presenter.servico?.encodeToJSON<Service>() ?: ""),
                    "linha" to (presenter.linha?.encodeToJSON<Line>() ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share ->
            {
                // Only Schedule entries are kept, so any other rows in the list are left out of
                // the PDF.
                sendAsPDF(
                    filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,
                    presenter.servico.text,
                    presenter.linha.text,
                    Directions[sentido],
                    presenter.dia.value)
            }
        }

        // The base class's result is returned even for handled items, so it also sees the
        // selection.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {

        val today = Dates.today

        // From 10 hours past midnight until the end of the day the default direction is centre to neighbourhood
        sentido = if (((Dates.today.beginningOfDay + Duration(10, 12))..Dates.today.endOfDay).contains(today))
            "CB"
        else
            "BC"

        // An empty SharedData supplies hour and id when no saved search exists.
        var data = SharedData()

        val search = app.internal.search
        // Only searches saved by startLocationService carry a "sharedData" entry; shortcuts saved
        // from the menu do not.
        if (search != null) {
            filter = app.gson.fromJson<MutableMap<String, String>>(search.filter,
                object : TypeToken<MutableMap<String, String>>() {}.type)!!
            data = app.gson.fromJson<SharedData>(filter["sharedData"], SharedData::class.java)
        }

        // sharedData is replaced as a whole, keeping only hour and id from the restored data,
        // while direction comes from the default just computed.
        app.internal.sharedData = SharedData(company = app.currentCompany.name,
            direction = sentido.tuc(),
            hour = data.hour,
            id = data.id)

        // A "<br>" in the day text becomes a space; if the text can't be read, today's formatted
        // date is used instead.
        app.internal.sharedData.days = try {
            presenter.dia.text.replace("<br>", " ")
        } catch (e: Exception) {
            Dates.today.asString("dd/MM/yyyy ddd")
        }

        app.internal.sharedID = data.id
    }

    private fun initViews() {

        // Each callback forwards to the handler of the same name in the base class; filtering has
        // no action here.
        adapter = HorariosAdapter(
            list = filtered,
            filterListener = {},
            routeListener = {
                routeListener(it)
            },
            shareListener = {
                shareListener(it)
            },
            findListener = {
                findListener(it)
            },
            alarmListener = { h, t ->
                alarmListener(h, t)
            },
            showRouteListener = {
                showRouteListener(it)
            })

        transcal_times_horario_list.adapter = adapter

        // The chips are added in this order so that position 0 is BAIRRO-CENTRO ("BC") and
        // position 1 is CENTRO-BAIRRO ("CB").
        transcal_times_sentido_chip.addChip("BAIRRO-CENTRO")
        transcal_times_sentido_chip.addChip("CENTRO-BAIRRO")

        transcal_times_dias_chip.addChip(try {
            presenter.dia.text.replace("<br>", " ")
        } catch (e: Exception) {
            Dates.today.asString("dd/MM/yyyy ddd")
        })

        transcal_times_sentido_chip.setSelectedChip(if (sentido == "CB") 1 else 0)
    }

    private fun initListeners() {

        transcal_times_sentido_chip.setChipListener(object : ChipListener {
            // Tapping the chip that is already selected deselects it; selecting it again keeps one
            // direction chosen, and the list is refiltered.
            override fun chipDeselected(position: Int) {
                sentido = if (position == 0) "BC" else "CB"
                transcal_times_sentido_chip.setSelectedChip(position)
                filterHorarios(sentido)
            }

            override fun chipSelected(position: Int) {
                sentido = if (position == 0) "BC" else "CB"
                filterHorarios(sentido)
            }
        })

        transcal_times_btn_filter_toggle.setOnClickListener {

            // A tag of "^" means the container is shown, so a tap hides it and sets "v"; any other
            // tag shows it and sets "^".
            when (it.tag as String)
            {
                "^" ->
                {
                    transcal_times_btn_filter_toggle.tag = "v"
                    transcal_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                    transcal_times_horario_container.hide()
                }
                else ->
                {
                    transcal_times_btn_filter_toggle.tag = "^"
                    transcal_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                    transcal_times_horario_container.show()
                }
            }
        }
    }

    fun filterHorarios(sentido: String) {

        transcal_times_horario_title.text = R.string.info_horarios.asString()

        // If the schedule list can't be read, the error is recorded and the method returns,
        // leaving the title text and the old rows in place.
        val empty = try {
            presenter.horarios.isNullOrEmpty()
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        if (empty) {
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(sentido))

        // The count is set before ads are inserted, so only schedule rows are counted.
        transcal_times_horario_title.text = "${filtered.size} Horários"

        // With no matches the adapter is only told to redraw; the ad and scroll steps are skipped.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        filtered = presenter.insertAds(this@TranscalTimesActivity,
                filtered, R.string.ad_transcal_banner.asString())
        // The index of the departure nearest now drives both the adapter highlight and the scroll
        // position.
        val near = searchForNearHour()

        adapter!!.updateFilters(near)
        transcal_times_horario_list.smoothScrollTo(near)
    }

    override fun reloadList() {
        filterHorarios(sentido)
    }

    /**
     * The sharedData fields are filled before the dialog appears, so they stay changed even if the
     * user answers "Não".
     */
    override fun startLocationService(h: Schedule) {

        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        // For a line "101" with abbr "X" this gives "101 | X"; an empty abbr leaves only "101".
        app.internal.sharedData.line = "${h.line}${if (h.abbr.length > 0) " | " + h.abbr else ""}"
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong>" +
                    "<br>Dias: <strong>${h.dayF}</strong>" +
                    "<br>Hora: <strong>${h.hour}</strong>" +
                    "<br>").asHtml()
            isCancelable = false
            negativeButton("Não")
            {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim")
            {
                // The service is started with the custom start action.
                val serviceIntent = Intent(this@TranscalTimesActivity, LocationService::class.java)
                serviceIntent.action = "br.com.garnovio.japassou.action.start"
                startService(serviceIntent)

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                // The departure is marked as shared under its id, and the global sharing flag is
                // set.
                app.internal.shares[app.internal.sharedData.id] = true

                // Unlike the menu shortcut, this map also stores sharedData, so initDefaults can
                // restore its hour and id when the screen reopens.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.encodeToJSON<Base>() ?: ""),
                    "rua" to (presenter.rua?.encodeToJSON<Base>() ?: ""),
                    "trajeto" to (presenter.trajeto?.encodeToJSON<City>() ?: ""),
                    "servico" to (presenter.servico?.encodeToJSON<Service>() ?: ""),
                    "linha" to (presenter.linha?.encodeToJSON<Line>() ?: ""),
                    "sharedData" to app.internal.sharedData.encodeToJSON<SharedData>()
                )
                // The search is kept in app.internal.search, which initDefaults reads back on the
                // next open.
                app.internal.search = Shortcut("",
                            app.currentCompany.name,
                            filter.encodeToJSON<Map<String, String>>())

                val fabCancel = findViewById<FloatingActionButton>(R.id.main_fab_cancel)
                fabCancel.show()
                // The cancel button is shown and given a 500 ms bounce-in animation.
                ViewAnimator.animate(fabCancel).bounceIn().interpolator(BounceInterpolator()).duration(500).start()

                // The list is refiltered so it shows the new sharing state.
                filterHorarios(sentido)
            }
        }.show()
    }

    /**
     * The tapped departure's details are copied into app.internal.foundData. The line label is
     * built the same way as in startLocationService. The method then defers to the base
     * implementation.
     */
    override fun findListener(h: Schedule) {
        app.internal.foundData.company=h.company
        app.internal.foundData.service=h.service
        app.internal.foundData.direction=h.direction
        app.internal.foundData.days=h.day
        app.internal.foundData.hour=h.hour
        app.internal.foundData.lineID=h.lineID
        app.internal.foundData.line= "${h.line}${if (h.abbr.length > 0) " | " + h.abbr else ""}"
        app.internal.foundData.id=h.id

        super.findListener(h)
    }
}
