/*
 * Shows one line's bus timetable for the current company and lets the user filter it by direction
 * and day type with two chip groups. onCreate takes the company's presenter, initDefaults picks
 * today's day type and direction and seeds app.internal.sharedData, then initViews and
 * initListeners run in that order, because chip selection reads the defaults. Every chip change,
 * onResume and reloadList call filterHorarios. That method refills the inherited filtered list
 * from the presenter, inserts ad rows and scrolls to the nearest hour. Confirming location sharing
 * starts LocationService and saves a Shortcut in app.internal.search, which a later initDefaults
 * reads back.
 */
package br.com.garnovio.japassou.empresas.central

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

class CentralTimesActivity : ScheduleBaseActivity() {
    /**
     * Null until initViews builds it. filterHorarios dereferences it with !!, so initViews must
     * run before any filtering.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * Replaced in onCreate by the company's presenter. The cast there throws if that presenter is
     * not a HorariosPresenter.
     */
    private var presenter = HorariosPresenter()

    /**
     * Filled from the saved search JSON in initDefaults and rebuilt when sharing starts. The
     * "sharedData" key holds a serialized SharedData.
     */
    var filter: MutableMap<String, String> = mutableMapOf()
    /**
     * Direction code: "BC" matches chip 0 and "CB" matches chip 1.
     */
    var sentido = "BC"
    /**
     * Day type code: "UTE", "SAB" and "DOM" match chips 0, 1 and 2.
     */
    var dias = "UTE"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)
        app.setupInterstitialAd()
        presenter = app.currentCompany.pres() as HorariosPresenter
        // If linha is null, the !! throws. The exception is recorded and the toolbar falls back to
        // the company name.
        try {
            setupToolbar(
                app.currentCompany,
                presenter.linha!!.text.tuc(),
                "<i>" + presenter.linha!!.value.tuc() + "</i>"
            )
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }
        // initDefaults must run before initViews, because initViews selects the chips from the
        // sentido and dias it sets.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Filters again on every resume, so the list matches the current chip state after
        // returning from another screen.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is shown before the activity is torn down by super.onDestroy.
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
                // Both values are JSON-encoded, and a missing one is stored as an empty string.
                val parametros = mutableMapOf(
                    "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, parametros, presenter.linha!!.text.asHtml())
            }
            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad rows that insertAds mixed into filtered, so only
                // real schedules go into the PDF.
                val horarios = filtered.filterIsInstance<Schedule>() as MutableList<Schedule>
                sendAsPDF(horarios, presenter.servico!!.text, presenter.linha!!.text, "", "")
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Saturday and Sunday get their own day types, and any other day falls back to weekdays.
     */
    private fun initDefaults() {
        //Opções padrão para hoje.
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }
        // Times from the start of day plus Duration(10, 12) up to the end of day pick "CB", and
        // earlier times pick "BC".
        sentido = if (((Dates.today.beginningOfDay + Duration(10, 12))..Dates.today.endOfDay).contains(Dates.today)) "CB" else "BC"

        // Stays an empty SharedData when no search was saved, so hour and id come from its
        // defaults.
        var data = SharedData()

        if (app.internal.search != null) {
            // Restores the saved search filter map with Gson, then parses its "sharedData" entry
            // back into a SharedData.
            filter = app.gson.fromJson(
                app.internal.search?.filter,
                object : TypeToken<MutableMap<String, String>>() {}.type
            )
            data = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }

        // Rebuilt on each creation from the current company, direction, day type and line. Only
        // hour and id are carried over from the restored data.
        app.internal.sharedData = SharedData(
            app.currentCompany.name,
            "",
            sentido.toUpperCase(),
            dias.tuc(),
            presenter.linha!!.value.toUpperCase(),
            presenter.linha!!.text.toUpperCase(),
            data.hour,
            mutableMapOf(),
            data.id
        )

        app.internal.sharedID = data.id

    }

    private fun initViews() {
        // The adapter keeps a reference to filtered plus one callback per row action. The first
        // callback does nothing.
        this.adapter = HorariosAdapter(
            filtered,
            { },
            { routeListener(it) },
            { shareListener(it) },
            { findListener(it) },
            { item, v -> alarmListener(item, v) },
            { showRouteListener(it) }
        )

        metroplan_times_horario_list.setAdapter(adapter)
        metroplan_times_horario_list.scheduleLayoutAnimation()

        // Chips are added in a fixed order, and the listeners map the chip index back to a code,
        // so the order must match those mappings.
        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")

        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        metroplan_times_dias_chip.addChip("DOMINGOS")

        // Preselects the chips that match the defaults. Unknown codes fall back to the first chip.
        metroplan_times_sentido_chip.setSelectedChip(
            when (sentido) {
                "CB" -> 1
                "BC" -> 0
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
            override fun chipSelected(p0: Int) {
                // Index 0 gives "BC" and any other index gives "CB".
                sentido = if (p0 == 0) "BC" else "CB"
                filterHorarios(dias, sentido)

            }

            override fun chipDeselected(p0: Int) {
                sentido = if (p0 == 0) "BC" else "CB"
                // Deselecting reselects the same chip, so one chip stays selected and the filter
                // is never left empty.
                metroplan_times_sentido_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(p0: Int) {
                // Index 1 gives "SAB", 2 gives "DOM", and anything else gives "UTE".
                dias = if (p0 == 1) "SAB" else if (p0 == 2) "DOM" else "UTE"
                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(p0: Int) {
                dias = if (p0 == 1) "SAB" else if (p0 == 2) "DOM" else "UTE"
                metroplan_times_dias_chip.setSelectedChip(p0)
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The tag "^" means the list container is visible. A click flips the tag, the arrow
            // icon and the visibility together.
            if (it.tag as String == "^") {
                this.metroplan_times_btn_filter_toggle.tag = "v"
                this.metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                this.metroplan_times_horario_container.hide()
            } else {
                this.metroplan_times_btn_filter_toggle.tag = "^"
                this.metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                this.metroplan_times_horario_container.show()
            }
        }
    }

    /**
     * Sets the title and line label first, so they are updated even when the presenter has no
     * schedules and the method returns early.
     */
    private fun filterHorarios(dias: String, sentido: String) {
        metroplan_times_horario_title.text = R.string.info_horarios.asString()
        metroplan_times_horario_linha.text = try {
            // The via, when non-empty, is shown on a second line. A null linha or via throws, and
            // the company name is shown instead.
            if (presenter.linha!!.via!!.isEmpty()) presenter.linha!!.text
            else presenter.linha!!.text + "\n" + presenter.linha!!.via
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }

        try {
            // With no schedules loaded, the list and count are left unchanged.
            if (presenter.horarios.isNullOrEmpty()) {
                return
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // The count is taken before insertAds, so ad rows are not included in it.
        metroplan_times_horario_title.text = "${filtered.size} Horários"

        if (filtered.isEmpty()) {
            // An empty result only refreshes the adapter, with no ad insertion and no scrolling.
            adapter!!.notifyDataSetChanged()
            return
        } else {
            // filtered is reassigned to the list returned by insertAds, which contains the ad
            // rows.
            filtered = presenter.insertAds(
                this,
                filtered,
                R.string.ad_central_banner.asString()
            )
        }

        // The index from searchForNearHour is passed to the adapter and used as the scroll target.
        val index = searchForNearHour()
        adapter!!.updateFilters(index)
        metroplan_times_horario_list.smoothScrollTo(index)
    }

    override fun reloadList() {
        this.filterHorarios(dias, sentido)
    }

    /**
     * Writes the chosen schedule into sharedData before asking for confirmation, so these fields
     * stay set even if the user answers "Não".
     */
    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message =
                "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false

            negativeButton("Não") {
                this@CentralTimesActivity.toastyShow("i", "Tente outra vez.")
            }

            positiveButton("Sim") {
                // Starts LocationService with this action string.
                val intent = Intent(this@CentralTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                // Marks this schedule id as shared in the shares map.
                app.internal.shares[app.internal.sharedData.id] = true

                // The search is rebuilt with the line and the current sharedData, so a later
                // initDefaults restores the same hour and id.
                filter = mutableMapOf(
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                    "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )
                app.internal.search = Shortcut(
                    "",
                    app.currentCompany.name,
                    filter?.let { json.encodeToString(it) } ?: ""
                )

                // Shows the main cancel button with a bounce-in animation lasting 500 ms.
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
        // Copies every field of the chosen schedule into foundData before the base class handles
        // the find action.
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
