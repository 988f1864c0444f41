/*
 * Shows one line's timetable from the current company's HorariosPresenter and lets the user narrow
 * it by direction and day type through two chip groups. onCreate takes the presenter, then
 * initDefaults picks the direction and day from the current date, seeds the shared location data
 * and restores any saved search. initViews and initListeners then build the list and chips. Every
 * chip change, resume or reloadList call goes through filterHorarios, which refills the inherited
 * `filtered` list and scrolls to the nearest hour. startLocationService asks for confirmation,
 * then starts LocationService and stores the search that initDefaults later reads back.
 */
package br.com.garnovio.japassou.empresas.catsul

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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import kotlinx.android.synthetic.main.activity_metroplan_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class CatsulTimesActivity : ScheduleBaseActivity() {

    /**
     * Replaced in onCreate by the current company's presenter; the cast throws if that presenter
     * is of another type.
     */
    var presenter: HorariosPresenter = HorariosPresenter()

    /**
     * Direction code: "BC" matches chip 0 (BAIRRO-CENTRO) and "CB" matches chip 1 (CENTRO-BAIRRO).
     */
    private var sentido = "BC"
    /**
     * Day code: "UTE", "SAB" and "DOM" match day chips 0, 1 and 2; initDefaults overwrites both
     * defaults.
     */
    private var dias = "UTE"

    /**
     * Holds the map decoded from a saved search, keyed "servico", "linha" and "sharedData" as
     * written by startLocationService.
     */
    private var filter = mutableMapOf<String, String>()
    private lateinit var adapter: HorariosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)

        app.setupInterstitialAd()

        // Must run before initDefaults, which dereferences presenter.linha with !!.
        presenter = app.currentCompany!!.pres() as HorariosPresenter

        try {
            // A null linha makes the !! throw; the exception is recorded and a generic company
            // title is used instead.
            setupToolbar(app.currentCompany, presenter.linha!!.text, "<i>${presenter.linha!!.value}</i>")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany!!.name.tuc(), "Horários")
        }

        // initDefaults must set dias and sentido before initViews uses them to preselect the
        // chips.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // onCreate never filters, so the first list fill happens here, and the list is refreshed
        // each time the screen returns.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is requested before the base teardown runs.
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
                // A missing service or line is stored as an empty string rather than omitted, so
                // both keys are always present.
                val servicoJson = if (presenter.servico == null) "" else json.encodeToString(presenter.servico)
                val linhaJson = if (presenter.linha == null) "" else json.encodeToString(presenter.linha)
                val filterJson: MutableMap<String, String> = mutableMapOf("servico" to servicoJson, "linha" to linhaJson)
                initShortcutSaveDialog(app.currentCompany!!.name, filterJson, presenter.linha!!.text.asHtml())
            }

            R.id.schedule_action_share -> {
                // filterIsInstance keeps only Schedule rows, so ad entries added by insertAds stay
                // out of the PDF.
                sendAsPDF(
                    filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,
                    presenter.servico!!.text,
                    presenter.linha!!.text,
                    "",
                    ""
                )
            }
        }

        // The base result is always returned, so the superclass still sees these items.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday maps to "SAB" and Sunday to "DOM". Every other day falls back to "UTE".
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        val time = Dates.today
        // Times from the start of day plus Duration(10, 12) through the end of day select "CB".
        // Earlier times select "BC".
        sentido = if (time in Dates.today.beginningOfDay + Duration(10, 12)..Dates.today.endOfDay) "CB" else "BC"

        // The hour starts as "00:00" and is replaced only when a saved search supplies one.
        app.internal.sharedData = SharedData(
            app.currentCompany!!.name,
            "SEL",
            sentido.tuc(),
            dias.tuc(),
            presenter.linha!!.value.tuc(),
            presenter.linha!!.text.tuc(),
            "00:00"
        )

        // Runs only when a search was stored; its hour comes from the "sharedData" entry of the
        // decoded filter.
        app.internal.search?.let {
            filter = Gson().fromJson(it.filter, object : TypeToken<MutableMap<String, String>>() {}.type)
            app.internal.sharedData.hour =
                Gson().fromJson(filter["sharedData"], SharedData::class.java).hour
        }
    }

    private fun initViews() {
        // The adapter gets the current `filtered` list. The first callback does nothing, and the
        // others cast each row to Schedule.
        adapter = HorariosAdapter(
            filtered,
            { },
            { routeListener(it as Schedule) },
            { shareListener(it as Schedule) },
            { findListener(it as Schedule) },
            { h, t -> alarmListener(h as Schedule, t) },
            { showRouteListener(it as Schedule) }
        )

        metroplan_times_horario_list.setAdapter(adapter)
        metroplan_times_horario_list.scheduleLayoutAnimation()

        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")

        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        metroplan_times_dias_chip.addChip("DOMINGOS")

        // Preselects the direction chip from the code chosen in initDefaults; any code other than
        // "CB" selects chip 0.
        metroplan_times_sentido_chip.setSelectedChip(
            when (sentido) {
                "CB" -> 1
                else -> 0
            }
        )

        metroplan_times_dias_chip.setSelectedChip(
            when (dias) {
                "UTE" -> 0
                "SAB" -> 1
                "DOM" -> 2
                else -> 0
            }
        )
    }

    private fun initListeners() {
        metroplan_times_sentido_chip.setChipListener(object : ChipListener {
            // Tapping the selected chip deselects it. Selecting it again keeps one direction
            // chosen and still refilters.
            override fun chipDeselected(i: Int) {
                sentido = if (i == 0) "BC" else "CB"
                metroplan_times_sentido_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(i: Int) {
                sentido = if (i == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            // Same as the direction chips: the tapped day is reselected, and an index outside 0–2
            // falls back to "UTE".
            override fun chipDeselected(i: Int) {
                dias =
                    when (i) {
                        0 -> "UTE"
                        1 -> "SAB"
                        2 -> "DOM"
                        else -> "UTE"
                    }
                metroplan_times_dias_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(i: Int) {
                dias =
                    when (i) {
                        0 -> "UTE"
                        1 -> "SAB"
                        2 -> "DOM"
                        else -> "UTE"
                    }
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The tag must already be a String, set by the layout; "^" means the list container is
            // visible, and each click flips it.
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

    fun filterHorarios(dias: String, sentido: String) {
        // The generic title is set first so that it stays if the method returns early below.
        metroplan_times_horario_title.text = R.string.info_horarios.asString()
        metroplan_times_horario_linha.text = try {
            // A non-empty via is added on a second line. A null linha or via throws and is
            // replaced by the company name.
            if (presenter.linha!!.via!!.isEmpty()) presenter.linha!!.text else "${presenter.linha!!.text}\n${presenter.linha!!.via}"
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            app.currentCompany!!.name.tuc()
        }

        try {
            // With no schedules, `filtered` and the adapter are left as they were, so the last
            // list stays on screen.
            if (presenter.horarios == null || presenter.horarios!!.isEmpty()) {
                return
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        // The count is taken before ads are inserted, so it counts only schedules.
        metroplan_times_horario_title.text = "${filtered.size} Horários"

        // An empty result only refreshes the list, with no ad insertion and no scroll.
        if (filtered.isEmpty()) {
            adapter.notifyDataSetChanged()
            return
        }

        // `filtered` is replaced by the list insertAds returns, which then includes the banner
        // entries.
        filtered = presenter.insertAds(this, filtered, R.string.ad_catsul_banner.asString())

        // The index from searchForNearHour is used both to mark the row in the adapter and to
        // scroll to it.
        val searchForNearHour = searchForNearHour()
        adapter.updateFilters(searchForNearHour)
        metroplan_times_horario_list.smoothScrollTo(searchForNearHour)
    }

    /**
     * The base class calls this to refilter with the current chip selections.
     */
    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // sharedData is updated before the dialog appears, so it keeps these values even when the
        // user answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            val message = ("As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong>" +
                    "<br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>").asHtml()
            this.message = message
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            // Confirming starts LocationService with the start action and marks sharing as on,
            // both globally and for this schedule id.
            positiveButton("Sim") {
                Intent(this@CatsulTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                    startService(this)
                }

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true

                val servicoJson = if (presenter.servico == null) "" else json.encodeToString(presenter.servico)
                val linhaJson = if (presenter.linha == null) "" else json.encodeToString(presenter.linha)
                // The three JSON strings make up the Shortcut search that initDefaults decodes the
                // next time the screen opens.
                val sharedDataJson = if (app.internal.sharedData == null) "" else json.encodeToString(app.internal.sharedData)
                val filterJson: MutableMap<String, String> = mutableMapOf(
                    "servico" to servicoJson,
                    "linha" to linhaJson,
                    "sharedData" to sharedDataJson
                )

                app.internal.search = Shortcut("", app.currentCompany!!.name, json.encodeToString(filterJson))
                // Shows the cancel button with a 500 ms bounce, then refilters so the list
                // reflects the new sharing state.
                val fabCancel = findViewById<FloatingActionButton>(R.id.main_fab_cancel)
                fabCancel.show()
                ViewAnimator
                    .animate(fabCancel)
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // foundData is filled from the chosen schedule before the base handler runs, so it sees
        // these values.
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
