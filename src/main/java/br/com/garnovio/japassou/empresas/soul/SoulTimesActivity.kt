/*
 * Shows the bus departure times for the line, day and direction chosen in the company's
 * HorariosPresenter, in a list fed by a shared `filtered` collection. filterHorarios refills that
 * list from the presenter, adds banner ads, and scrolls to the departure returned by
 * searchForNearHour. Adapter callbacks and menu actions lead to filtering by line, saving a
 * shortcut, exporting a PDF and starting location sharing. Shared state lives in app.internal:
 * sharedData and search are written here and read back by initDefaults when a saved search exists.
 */
package br.com.garnovio.japassou.empresas.soul

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.soul.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.soul.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_soul_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class SoulTimesActivity : ScheduleBaseActivity() {
    private var adapter: HorariosAdapter? = null
    /**
     * Serialized filter map: restored from a saved search in initDefaults, then rebuilt when
     * saving a shortcut or starting to share; filterHorarios' parameter shadows it.
     */
    var filter: Map<String, String> = mutableMapOf()
    var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * Set by filterHorarios to whether a non-empty filter is applied; it controls whether the
     * filter-clear menu item is shown.
     */
    private var isFiltered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_soul_times)
        app.setupInterstitialAd()
        // Replaces the default presenter with the current company's one, which must be a
        // HorariosPresenter for the cast to succeed.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If building the title from the line and day fails, the exception is recorded and the
        // company name with "Horários" is shown instead.
        try {
            setupToolbar(
                    app.currentCompany,
                    presenter.linha.text.tuc(),
                    "<i>${presenter.dia.text.tuc()}</i>"
            )
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
        }

        // initViews must run first, because it assigns the adapter that filterHorarios
        // dereferences with !!.
        initViews()
        initDefaults()
    }

    override fun onResume() {
        super.onResume()
        // Every resume resets the list to unfiltered, so on first start the list is filled both
        // here and in initViews.
        filterHorarios("")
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

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.schedule_action_filter_toggle)
        // Re-evaluated after each invalidateOptionsMenu call in filterHorarios.
        item.isVisible = isFiltered
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.schedule_action_filter_toggle -> {
                // Clearing the filter is just a refilter with an empty string.
                filterHorarios("")
            }
            R.id.schedule_action_save -> {
                // Each value is the JSON of the presenter's selection, or an empty string when it
                // is null.
                filter = mutableMapOf(
                        "sentido" to (presenter.sentido?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                        "dia" to (presenter.dia?.let { json.encodeToString(it) } ?: "")
                )

                initShortcutSaveDialog(
                        app.currentCompany.name,
                        filter,
                        presenter.linha.text.asHtml()
                )
            }
            R.id.schedule_action_share -> {
                // Only Schedule entries are exported, so ad rows mixed into `filtered` are
                // dropped. Day value "2" becomes "SAB", "3" becomes "DOM", and any other value
                // becomes "UTE".
                sendAsPDF(
                        filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,
                        service = "",
                        line = presenter.linha.text,
                        direction = presenter.sentido.text,
                        days = when (presenter.dia.value) {
                            "2" -> "SAB"
                            "3" -> "DOM"
                            else -> "UTE"
                        }
                )
            }
        }

        // Always passes the item on to the base class as well.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Default data used when there is no saved search, leaving the hour and id at SharedData's
        // defaults.
        var data = SharedData()

        // A saved search holds a JSON map. Its "sharedData" entry is decoded again to recover the
        // hour and id of a previously shared departure.
        if (app.internal.search != null) {
            filter = app.gson.fromJson<Map<String, String>>(
                    app.internal.search!!.filter,
                    object : TypeToken<Map<String, String>>() {}.type
            )!!

            data = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }
        // Line, direction and day come from the current presenter, and only the hour and id come
        // from the restored data. The day uses the same "2"/"3"/other mapping as the PDF export.
        app.internal.sharedData = SharedData(
                app.currentCompany.name,
                "",
                presenter.sentido.text.tuc(),
                when (presenter.dia.value) {
                    "2" -> "SAB"
                    "3" -> "DOM"
                    else -> "UTE"
                },
                presenter.linha.value.tuc(),
                presenter.linha.text.tuc(),
                data.hour,
                id = data.id
        )
        app.internal.sharedID = data.id
    }

    private fun initViews() {
        // The adapter holds the same `filtered` list that filterHorarios clears and refills;
        // tapping an item's line filters by that line.
        adapter = HorariosAdapter(filtered,
                { filterHorarios(it.line) },
                { horario -> routeListener(horario) },
                { horario -> shareListener(horario) },
                { horario -> findListener(horario) },
                { horario, tag -> alarmListener(horario, tag) },
                { horario -> showRouteListener(horario) }
        )

        soul_times_horario_list.adapter = adapter

        filterHorarios("")

        soul_times_btn_filter_toggle.setOnClickListener {
            // Tag "^" means the container is expanded: a click collapses it and flips the tag to
            // "v", and the next click does the reverse.
            if (it.tag as String == "^") {
                soul_times_btn_filter_toggle.tag = "v"
                soul_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                soul_times_horario_container.hide()
            } else {
                soul_times_btn_filter_toggle.tag = "^"
                soul_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                soul_times_horario_container.show()
            }
        }
    }

    fun filterHorarios(filter: String) {
        // The generic title is set before the early returns, so it stays when there is nothing to
        // list.
        soul_times_horario_title.text = R.string.info_horarios.asString()
        isFiltered = filter.isNotEmpty()
        invalidateOptionsMenu()

        try {
            // With no schedules, or if reading them throws, `filtered` and the adapter are left
            // untouched.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            return
        }

        // Cleared and refilled in place, so the adapter's reference to the list sees the new
        // content.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(filter))
        // The count is taken before ads are inserted, so 12 matching departures show "12 Horários"
        // whatever the number of banners.
        soul_times_horario_title.text = "${filtered.size} Horários"

        // An empty result only needs the adapter refreshed; ads and scrolling are skipped.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        filtered = presenter.insertAds(
                this,
                filtered,
                R.string.ad_soul_banner.asString()
        )

        // The same index drives both the adapter's highlighted position and the scroll target.
        val nearHour = searchForNearHour()
        adapter!!.updateFilters(isFiltered = filter != "", position = nearHour)
        soul_times_horario_list.smoothScrollTo(nearHour)
    }

    override fun reloadList() {
        filterHorarios("")
    }

    override fun startLocationService(h: Schedule) {
        // sharedData is overwritten before the dialog, so these values remain even when the user
        // answers "Não". Line breaks in the line name become spaces.
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.lineID = h.lineID
        app.internal.sharedData.line = h.line.replace("\n", " ")
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?" +
                    "<br><br>Sentido: <strong>${h.direction}</strong>" +
                    "<br>Dias: <strong>${h.dayF}</strong>" +
                    "<br>Hora: <strong>${h.hour}</strong>" +
                    "<br>"
                    ).asHtml()
            // Not cancelable, so the dialog closes only through one of its two buttons.
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                val intent = Intent(this@SoulTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                // Marks this departure's id as shared in the shares map.
                app.internal.shares[app.internal.sharedData.id] = true

                // Unlike the shortcut save, this map also carries sharedData, so initDefaults can
                // later restore the shared hour and id from app.internal.search.
                filter = mutableMapOf(
                        "sentido" to (presenter.sentido?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                        "dia" to (presenter.dia?.let { json.encodeToString(it) } ?: ""),
                        "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )

                app.internal.search = Shortcut("", app.currentCompany.name, json.encodeToString(filter))

                main_fab_cancel.show()
                ViewAnimator.animate(main_fab_cancel)
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()
                // Reloads the unfiltered list once sharing has started.
                filterHorarios("")
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Copies the chosen departure into foundData before the base class handles it; the
        // schedule's day is stored as days.
        app.internal.foundData.apply {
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
