/*
 * Shows the current company's schedule entries for the line held by the presenter, filtered by a
 * direction code and a day code, and lets the user save a shortcut, export a PDF, or start sharing
 * location for one departure. onCreate takes the presenter from app.currentCompany, then runs
 * initDefaults, initViews and initListeners in that order, because the chip selections and the
 * first filter depend on the dias and sentido chosen in initDefaults. Every chip change, every
 * onResume and every confirmed share calls filterHorarios. That call refills the inherited
 * filtered list, inserts ads and scrolls to the position from searchForNearHour. Saved searches
 * and sharing state pass through app.internal as maps of JSON-encoded strings.
 */
package br.com.garnovio.japassou.empresas.vicasa

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.empresas.vicasa.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.vicasa.mvp.HorariosPresenter
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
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
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.isSaturday
import khronos.isSunday
import kotlinx.android.synthetic.main.activity_vicasa_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class VicasaTimesActivity : ScheduleBaseActivity() {
    /**
     * The cast in onCreate replaces this instance and requires the company's presenter to be a
     * HorariosPresenter.
     */
    var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * Direction code. It defaults to the first presenter chip and changes with the direction
     * chips.
     */
    var sentido = "TD"
    /**
     * Day code, one of "UTE", "SAB" or "DOM" as set in initDefaults, kept in step with the day
     * chips.
     */
    var dias = "UTE"
    /**
     * Field name to JSON string. It is read from a saved search in initDefaults and rebuilt before
     * saving a shortcut or starting a share.
     */
    private var filter: Map<String, String> = mutableMapOf()
    /**
     * Null until initViews; filterHorarios dereferences it with !!, so it must run only after
     * initViews.
     */
    private var adapter: HorariosAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vicasa_times)

        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter
        // If building the title from linha or servico throws, the exception is recorded and the
        // toolbar falls back to the company name and a fixed subtitle.
        try {
            setupToolbar(
                    app.currentCompany,
                    presenter.linha.text.tuc(),
                    "<i>${presenter.servico.text.tuc()}</i>"
            )
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            setupToolbar(
                    null,
                    app.currentCompany.name.tuc(),
                    "Horários"
            )
        }

        // initDefaults must run before initViews, which reads dias to pick the selected day chip.
        initDefaults()

        initViews()

        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // Refiltering here reapplies the current selection and scrolls to the nearest hour each
        // time the screen returns.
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
        when (item.itemId) {
            R.id.schedule_action_save -> {
                // A missing presenter field becomes an empty string, so the map always holds these
                // four keys.
                filter = mutableMapOf(
                        "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
                        "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
                        "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )

                initShortcutSaveDialog(
                        app.currentCompany.name,
                        filter,
                        presenter.linha.text.asHtml()
                )
            }

            R.id.schedule_action_share -> {
                // Only Schedule items are exported, so rows added by insertAds are left out.
                // Directions and Days look up the current codes.
                sendAsPDF(
                        filtered.filterIsInstance<Schedule>().toMutableList(),
                        presenter.servico.text,
                        presenter.linha.text,
                        Directions[sentido],
                        Days[dias]
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives "SAB", Sunday gives "DOM", any other weekday gives "UTE".
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // An empty chip list makes index 0 throw, and "BC" is used instead.
        sentido = try {
            presenter.chips[0]
        } catch (ex: Exception) {
            "BC"
        }

        var sharedDataDefault = SharedData()

        // With a saved search, its filter JSON is parsed into a map and the "sharedData" entry
        // restores hour and id. Without one, a default SharedData supplies them.
        val search = app.internal.search
        if (search != null) {
            filter = app.gson.fromJson<Map<String, String>>(search.filter, object : TypeToken<Map<String, String>>() {}.type)!!
            sharedDataDefault = app.gson.fromJson<SharedData>(filter["sharedData"], SharedData::class.java)
        }

        app.internal.sharedData = SharedData(
                company = app.currentCompany.name,
                direction = sentido.tuc(),
                days = dias.tuc(),
                hour = sharedDataDefault.hour,
                id = sharedDataDefault.id
        )

        app.internal.sharedID = sharedDataDefault.id
    }

    private fun initViews() {
        // The adapter gets the inherited filtered list. The first callback does nothing; the rest
        // forward a Schedule to the route, share, find and alarm handlers.
        adapter = HorariosAdapter(
                filtered,
                {},
                { h: Schedule -> routeListener(h) },
                { h: Schedule -> shareListener(h) },
                { h: Schedule -> findListener(h) },
                { h: Schedule, p: String -> alarmListener(h, p) }
        )

        vicasa_times_horario_list.adapter = adapter

        // Chip 0 is selected to match the default sentido taken from presenter.chips[0] in
        // initDefaults.
        if (presenter.chips.isNotEmpty())
            vicasa_times_sentido_chip.addChips(*presenter.chips.toTypedArray())

        vicasa_times_dias_chip.addChip("ÚTEIS")
        vicasa_times_dias_chip.addChip("SÁBADOS")
        vicasa_times_dias_chip.addChip("DOMINGOS")

        vicasa_times_sentido_chip.setSelectedChip(0)
        // The index follows the add order above, so "SAB" maps to 1, "DOM" to 2 and anything else
        // to 0.
        vicasa_times_dias_chip.setSelectedChip(when (dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        vicasa_times_sentido_chip.setChipListener(object : ChipListener {
            // Tapping the selected chip deselects it, so it is selected again. One direction
            // always stays active before the list is refiltered.
            override fun chipDeselected(position: Int) {
                sentido = presenter.chips[position]
                vicasa_times_sentido_chip.setSelectedChip(position)

                filterHorarios(dias, sentido)
            }

            override fun chipSelected(position: Int) {
                sentido = presenter.chips[position]

                filterHorarios(dias, sentido)
            }
        })

        vicasa_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipDeselected(position: Int) {
                // Reads the inherited days list by chip position, which assumes it follows the
                // same ÚTEIS, SÁBADOS, DOMINGOS order.
                dias = days[position]

                vicasa_times_dias_chip.setSelectedChip(position)

                filterHorarios(dias, sentido)
            }

            override fun chipSelected(position: Int) {
                dias = days[position]

                filterHorarios(dias, sentido)
            }
        })

        vicasa_times_btn_filter_toggle.setOnClickListener {
            // The tag "^" means the container is visible. Each click flips the tag, the arrow icon
            // and the visibility together.
            if (it.tag as String == "^") {
                vicasa_times_btn_filter_toggle.tag = "v"
                vicasa_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                vicasa_times_horario_container.hide()
            } else {
                vicasa_times_btn_filter_toggle.tag = "^"
                vicasa_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                vicasa_times_horario_container.show()
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // The title is reset before the early returns, so it shows the info text when there are no
        // schedules.
        vicasa_times_horario_title.text = R.string.info_horarios.asString()

        try {
            // Null or empty horarios, or an exception while reading them, ends the call before the
            // filtered list is touched.
            if (presenter.horarios.isNullOrEmpty()) {
                return
            }
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            return
        }

        filtered.clear()
        filtered.addAll(presenter.filterHorarios(sentido, dias))

        // The count is taken before ads are inserted; 12 matches show "12 Horários" whatever the
        // number of ad rows.
        vicasa_times_horario_title.text = "${filtered.size} Horários"

        if (filtered.isEmpty()) {
            // With no matches, the adapter is notified so the cleared list shows, and the ad and
            // scroll steps are skipped.
            adapter!!.notifyDataSetChanged()
            return
        }

        filtered = presenter.insertAds(this, filtered, R.string.ad_vicasa_banner.asString())
        // searchForNearHour runs after insertAds, so the position indexes the list that includes
        // ads.
        val position = searchForNearHour()

        adapter!!.updateFilters(position)

        vicasa_times_horario_list.smoothScrollTo(position)
    }

    override fun reloadList() {
        // Reruns the filter with the current day and direction selection.
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // These fields are set before the dialog opens, so they keep this departure's values even
        // if the user answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = StringBuilder("As seguintes informações estão corretas?<br><br>")
                    .append("Sentido: <strong>${h.direction}</strong><br>")
                    .append("Dias: <strong>${h.dayF}</strong><br>")
                    .append("Hora: <strong>${h.hour}</strong><br>")
                    .toString().asHtml()
            isCancelable = false

            // Declining only shows a hint; no service is started.
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }

            positiveButton("Sim") {
                // Starts LocationService with the start action, then marks sharing active and
                // flags this sharedData id in shares.
                val locationIntent = Intent(this@VicasaTimesActivity, LocationService::class.java)
                locationIntent.action = "br.com.garnovio.japassou.action.start"
                startService(locationIntent)
                toastyShow("s", "OK, você está compartilhando a linha.\nOlhe na barra de notificações.")

                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true

                // Same fields as the save path, plus sharedData. It is stored as the current
                // search, which initDefaults reads back to restore hour and id.
                filter = mutableMapOf(
                        "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
                        "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
                        "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                        "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )

                app.internal.search = Shortcut(
                        "",
                        app.currentCompany.name,
                        filter?.let { json.encodeToString(it) } ?: ""
                )

                // Looks up the cancel button by id, shows it with a 500 ms bounce, and refilters
                // so the list is rebuilt after the share starts.
                val fabCancel = findViewById<FloatingActionButton>(R.id.main_fab_cancel)
                fabCancel.show()

                ViewAnimator.animate(fabCancel)
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Copies the departure into foundData before the base findListener runs.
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
