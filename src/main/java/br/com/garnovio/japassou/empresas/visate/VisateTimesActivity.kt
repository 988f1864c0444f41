/*
 * Shows one line's departure times, filtered by direction and day type, using the presenter that
 * `app.currentCompany` supplies. `onCreate` runs `initDefaults`, `initViews` and `initListeners`
 * in that order, because the chips are built from `sentidos` and the listeners attach to those
 * chips. Every chip tap, `onResume` and `reloadList` passes the current `dias` and `sentido` to
 * `filterHorarios`. That method refills the shared `filtered` list, inserts ads and scrolls to the
 * nearest hour. `startLocationService` and `findListener` copy the tapped `Schedule` into
 * `app.internal` before starting sharing or the finder.
 */
package br.com.garnovio.japassou.empresas.visate

import android.Manifest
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
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.empresas.visate.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.visate.mvp.HorariosPresenter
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
import br.com.garnovio.japassou.views.RecyclerScheduleView
import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.isSaturday
import khronos.isSunday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class VisateTimesActivity : ScheduleBaseActivity() {

    /**
     * Replaced in `onCreate` by the current company's presenter, cast to `HorariosPresenter`.
     */
    private var presenter = HorariosPresenter()
    /**
     * Distinct, sorted directions; a chip's index is its position in this list, so the chips must
     * be added in this same order.
     */
    private var sentidos = mutableListOf<String>()
    private var sentido = ""
    /**
     * Day code, overwritten in `initDefaults` from today's weekday; the share action also passes
     * it to `Days[...]`.
     */
    private var dias = "UTE"
    /**
     * String-keyed map whose values are JSON strings; it is rebuilt for saving a shortcut or
     * sharing, and parsed back when a saved search exists.
     */
    private var filter: MutableMap<String, String> = mutableMapOf()
    /**
     * Null until `initViews`; `filterHorarios` dereferences it with `!!`, so it must not run
     * before `initViews`.
     */
    private var adapter: HorariosAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visate_times)
        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter

        // If building the titles throws, the exception is recorded and the toolbar falls back to
        // the company name with "Horários".
        try {
            setupToolbar(app.currentCompany, "${presenter.linha?.text.tuc()}", "<i>${presenter.linha?.id.tuc()}</i>")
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
        // Runs after `onCreate`, so the adapter exists; it re-filters each time the screen returns
        // to the foreground.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is requested before the activity's own teardown.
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
                // Missing `tipo` or `linha` becomes an empty string, not an absent key.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )

                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }
            // `filtered` may also hold ad items, so only `Schedule` entries are kept for the PDF.
            R.id.schedule_action_share -> sendAsPDF(
                filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,
                "CON", presenter.linha.text, Directions[sentido], Days[dias]
            )
        }


        // Returns the superclass result, even after handling one of the two actions.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // For example, on a Saturday `dias` becomes "SAB", which selects day chip index 1 in
        // `initViews`.
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // Fallback direction. If `horarios` is null, the `!!` throws and this value stays. If the
        // list is empty, `sentidos` becomes empty and `sentidos[0]` throws, which is caught.
        // Otherwise directions ["B","A","B"] give ["A","B"] and `sentido` "A".
        sentido = "BAIRRO-CENTRO"

        try {
            sentidos = presenter.horarios?.map { it.direction }?.distinct()?.sorted()?.toMutableList()!!
            sentido = sentidos[0]
        } catch (e: Exception) {}

        // A saved search replaces `filter` with its parsed JSON; its "sharedData" entry supplies
        // the restored hour and id.
        var data = SharedData()
        if (app.internal.search != null) {
            filter = app.gson.fromJson(app.internal.search?.filter, object : TypeToken<Map<String, String>>() {}.type)
            data = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }

        // Current selections plus the restored hour and id, shared later by
        // `startLocationService`.
        app.internal.sharedData =
            SharedData(app.currentCompany.name, "CON", sentido.tuc(), dias.tuc(), presenter.linha?.value.tuc(), presenter.linha?.text.tuc(), data.hour, id = data.id)
        app.internal.sharedID = data.id
    }

    private fun initViews() {
        // The adapter is given the `filtered` list; the first callback does nothing.
        adapter = HorariosAdapter(
            filtered,
            { },
            { routeListener(it) },
            { shareListener(it) },
            { findListener(it) },
            { id, alarm -> alarmListener(id, alarm) },
            { gpsListener(it) },
            { showRouteListener(it) }
        )
        findViewById<RecyclerScheduleView>(R.id.visate_times_horario_list).setAdapter(adapter!!)


        // Added in `sentidos` order, so chip index equals list index in the listener.
        sentidos.forEach { sentido ->
            findViewById<ChipCloud>(R.id.visate_times_sentido_chip).addChip(sentido.tlc())
        }
        // Order ÚTEIS, SÁBADOS, DOMINGOS matches the 0/1/2 mapping used when selecting below.
        findViewById<ChipCloud>(R.id.visate_times_dias_chip).addChip("ÚTEIS")
        findViewById<ChipCloud>(R.id.visate_times_dias_chip).addChip("SÁBADOS")
        findViewById<ChipCloud>(R.id.visate_times_dias_chip).addChip("DOMINGOS")
        // Guarded because the fallback direction may be absent from `sentidos`, making `indexOf`
        // return -1.
        try {
            findViewById<ChipCloud>(R.id.visate_times_sentido_chip).setSelectedChip(sentidos.indexOf(sentido))
        } catch (e: Exception) {}
        findViewById<ChipCloud>(R.id.visate_times_dias_chip).setSelectedChip(when (dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        findViewById<ChipCloud>(R.id.visate_times_sentido_chip).setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                sentido = sentidos[index]
                filterHorarios(dias, sentido)
            }

            // Tapping the selected chip again keeps it selected
            override fun chipDeselected(index: Int) {
                sentido = sentidos[index]
                findViewById<ChipCloud>(R.id.visate_times_sentido_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        findViewById<ChipCloud>(R.id.visate_times_dias_chip).setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                // The chip index is looked up in `days`, so its order has to match the three day
                // chips.
                dias = days[index]
                filterHorarios(dias, sentido)
            }

            override fun chipDeselected(index: Int) {
                dias = days[index]
                findViewById<ChipCloud>(R.id.visate_times_dias_chip).setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        // The view's tag holds the state: "^" means the list container is shown, so a tap hides it
        // and stores "v"; any other tag shows it again.
        findViewById<ImageView>(R.id.visate_times_btn_filter_toggle).setOnClickListener { view ->
            if ((view.tag as String) == "^") {
                findViewById<ImageView>(R.id.visate_times_btn_filter_toggle).tag = "v"
                findViewById<ImageView>(R.id.visate_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)
                findViewById<LinearLayout>(R.id.visate_times_horario_container).hide()
            } else {
                findViewById<ImageView>(R.id.visate_times_btn_filter_toggle).tag = "^"
                findViewById<ImageView>(R.id.visate_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)
                findViewById<LinearLayout>(R.id.visate_times_horario_container).show()
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // Reset first, so the informational text remains when there is nothing to list.
        findViewById<TextView>(R.id.visate_times_horario_title).text = R.string.info_horarios.asString()

        // If reading `horarios` throws, the exception is recorded, `isNothing` stays true, and the
        // method returns below.
        var isNothing = true
        try {
            if (presenter.horarios.isNullOrEmpty()) return
            else isNothing = false
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
        }

        if (isNothing) return


        // The title counts schedules before ads are added; for example, 12 matches give "12
        // Horários".
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        findViewById<TextView>(R.id.visate_times_horario_title).text = "${filtered.size} Horários"
        // With no matches, the adapter is refreshed to clear old rows, and ads and scrolling are
        // skipped.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // `filtered` is replaced by the list returned from `insertAds`.
        filtered = presenter.insertAds(this, filtered, R.string.ad_visate_banner.asString())

        // The position from `searchForNearHour` goes to the adapter and is used as the scroll
        // target.
        val current = searchForNearHour()
        adapter!!.updateFilters(current)
        findViewById<RecyclerScheduleView>(R.id.visate_times_horario_list).smoothScrollTo(current)
    }

    override fun reloadList() { filterHorarios(dias, sentido) }

    override fun startLocationService(h: Schedule) {
        // These fields are written before the dialog, so they stay changed even if the user
        // answers "Não". For the line text, line "101" with abbr "X" becomes "101 | X".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.line = h.line + if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            positiveButton("Sim") {
                // The service is started with this explicit action string.
                Intent(this@VisateTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                    startService(this)
                }

                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                // Marks sharing globally and for this schedule's id.
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true

                // Unlike the save action, this map also stores `sharedData`, so a later
                // `initDefaults` can restore the hour and id from the saved search.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                    "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                    "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )
                app.internal.search = Shortcut(
                    "",
                    app.currentCompany.name,
                    filter?.let { json.encodeToString<Map<String, String>>(it) } ?: ""
                )

                // The cancel button appears with a 500 ms bounce.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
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
        // Filled in the same way as `sharedData`, including the " | abbr" suffix, before the
        // superclass handles the tap.
        app.internal.foundData.apply {
            company = h.company
            service = h.service
            direction = h.direction
            days = h.day
            hour = h.hour
            lineID = h.lineID
            line = h.line + if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""
            id = h.id
        }

        super.findListener(h)
    }

    fun gpsListener(h: Schedule) {
        // Without the permission, the user is asked and the method returns; after granting, they
        // must tap again. A blocked permission shows a dialog pointing to settings.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, blocked ->
                if (blocked) {
                    showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.")
                }
            }

            return
        }

        launch {
            // Trails are loaded off the main thread before opening the finder
            withContext(Dispatchers.IO) {
                presenter.retriveTrilhas()
            }

            // The tapped schedule is passed as JSON under the key "h".
            startActivity<VisateFindActivity>("h" to json.encodeToString(h))
        }
    }
}
