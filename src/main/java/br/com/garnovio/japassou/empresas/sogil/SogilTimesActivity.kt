/*
 * Shows the departure times of one bus route and lets the user sort, filter, save, share and track
 * them. Route state comes from the HorariosPresenter that app.currentCompany.pres() returns, and
 * the chip listeners and adapter callbacks all write into it or into app.internal. onCreate sets
 * the toolbar, restores a saved search and builds the views; then onResume, the chips, the menu
 * toggle and the sharing flow all call filterHorarios, which rebuilds the shared filtered list
 * that the adapter reads. Saving a shortcut and starting location sharing both turn the presenter
 * fields into a map of JSON strings stored in filter.
 */
package br.com.garnovio.japassou.empresas.sogil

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
import br.com.garnovio.japassou.empresas.sogil.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.sogil.models.SogilType
import br.com.garnovio.japassou.empresas.sogil.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.mvp.AlarmsPresenter
import br.com.garnovio.japassou.services.LocationService
import br.com.garnovio.japassou.views.RecyclerScheduleView
import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class SogilTimesActivity : ScheduleBaseActivity() {

    /**
     * Built in initViews; filterHorarios dereferences it with !!, so initViews must run before the
     * first filterHorarios call, which onCreate before onResume ensures.
     */
    private var adapter: HorariosAdapter? = null
    /**
     * True only while filterHorarios got non-empty text; it shows the menu's toggle item and hides
     * the sort chips.
     */
    private var isFiltered = false
    /**
     * Index of the selected chip in sogil_times_chips, in the order they are added: 0 HORÁRIO, 1
     * LINHA, 2 EM TRÂNSITO when that chip exists. The value goes to the presenter and also picks
     * grouping and scrolling in filterHorarios.
     */
    private var sortedBy = 0
    /**
     * The plain Schedule list from the presenter, with no header strings or ads; it feeds the
     * count title and the PDF export.
     */
    private var filteredAux: MutableList<Schedule> = mutableListOf()
    /**
     * Keys map to JSON-encoded presenter fields, or to an empty string; it is read from a saved
     * search in initDefaults and rebuilt when saving a shortcut or starting sharing.
     */
    var filter: Map<String, String> = mutableMapOf()
    private var presenter = HorariosPresenter()
    private var presenterAlarms = AlarmsPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sogil_times)
        app.setupInterstitialAd()

        @Suppress("UNCHECKED_CAST")
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If reading the line or service text throws, the exception is recorded and the toolbar
        // falls back to the company name with a "Horários" subtitle.
        try {
            setupToolbar(app.currentCompany,
                    tuc(presenter.linha.text),
                    "<i>${tuc(presenter.servico.text)}</i>")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(null,
                    tuc(app.currentCompany.name),
                    "Horários")
        }

        // Preenchendo SharedData
        initDefaults()

        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen reloads the list with an empty filter, so any text filter is
        // dropped.
        filterHorarios("")
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial ad is shown when the screen is destroyed, before the superclass
        // teardown.
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // invalidateOptionsMenu in filterHorarios makes this run again, so the toggle item appears
        // only while a text filter is active.
        val item = menu.findItem(R.id.schedule_action_filter_toggle)
        item.isVisible = isFiltered
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // Calling with empty text clears the filter and restores the full list.
            R.id.schedule_action_filter_toggle -> filterHorarios("")
            R.id.schedule_action_save -> {
                // Each presenter field becomes a JSON string, or an empty string when null, so the
                // map can be stored and decoded later under the same keys.
                val extras = mutableMapOf<String, String>()
                extras["tipo"] = if (presenter.tipo == null) {
                    ""
                } else {
                    json.encodeToString(presenter.tipo)
                }
                extras["origem"] = if (presenter.origem == null) {
                    ""
                } else {
                    json.encodeToString(presenter.origem)
                }
                extras["destino"] = if (presenter.destino == null) {
                    ""
                } else {
                    json.encodeToString(presenter.destino)
                }
                extras["dia"] = if (presenter.dia == null) {
                    ""
                } else {
                    json.encodeToString(presenter.dia)
                }
                extras["servico"] = if (presenter.servico == null) {
                    ""
                } else {
                    json.encodeToString(presenter.servico)
                }
                extras["linha"] = if (presenter.linha == null) {
                    ""
                } else {
                    json.encodeToString(presenter.linha)
                }

                filter = extras

                initShortcutSaveDialog(app.currentCompany.name,
                        filter, presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share -> {
                var dayCode = ""

                // The direction code is set only for intermunicipal routes: an origin matching
                // "Gravataí" or "gravatai" in any case gives BAIRRO-CENTRO, any other origin gives
                // CENTRO-BAIRRO, and other route types leave it empty.
                when {
                    presenter.tipo.value == SogilType.INTERMUNICIPAL.value -> {
                        dayCode = when {
                            presenter.origem.text.matches("(?i)gravata[ií]".toRegex()) -> "BAIRRO-CENTRO"
                            else -> "CENTRO-BAIRRO"
                        }
                    }
                }

                // The export uses filteredAux, so group headers and ads never reach the PDF.
                sendAsPDF(filteredAux,
                        presenter.servico.text,
                        presenter.linha.text,
                        dayCode,
                        presenter.dia.text)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        var extras = SharedData()
        // With a saved search, its filter JSON is parsed into the map and its "sharedData" entry
        // into a SharedData; without one, hour and id come from a default SharedData().
        if (app.internal.search != null) {
            filter = app.gson.fromJson<MutableMap<String, String>>(app.internal.search!!.filter,
                    object : TypeToken<MutableMap<String, String>>() {}.type)!!
            extras = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
        }
        // Only hour and id carry over from the saved data; the company name and the "BC" value are
        // fixed, and the other fields start empty.
        app.internal.sharedData = SharedData(app.currentCompany.name, "",
                "BC", "", "",
                "", extras.hour, mutableMapOf(), extras.id)

        // sharedID is kept equal to the restored id so that both fields name the same shared trip.
        app.internal.sharedID = extras.id
    }

    private fun initViews() {
        // The adapter reads the inherited filtered list; tapping a signpost filters the list by
        // that signpost text, and the other callbacks go to the base class handlers or the ones
        // below.
        adapter = HorariosAdapter(filtered,
                { h -> filterHorarios(h.signpost) },
                { h -> routeListener(h) },
                { h -> shareListener(h) },
                { h -> findListener(h) },
                { h, s -> alarmListener(h, s) },
                { h -> gpsListener(h) },
                { h -> showRouteListener(h) })

        val rv = findViewById<RecyclerScheduleView>(R.id.sogil_times_horario_list)
        rv.adapter = adapter

        // The day chip is added first, so it has index 0; if the day text cannot be read, "SEG" is
        // used instead.
        try {
            findViewById<ChipCloud>(R.id.sogil_times_direction_day)
                    .addChip(tuc(presenter.dia.text).replace("&CCEDIL;", "Ç"))
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            findViewById<ChipCloud>(R.id.sogil_times_direction_day).addChip("SEG")
        }

        // A direction chip, at index 1, is added only for intermunicipal routes, using the same
        // Gravataí rule as the share action.
        try {
            if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                when {
                    presenter.origem.text.matches("(?i)gravata[ií]".toRegex()) -> {
                        findViewById<ChipCloud>(R.id.sogil_times_direction_day).addChip("BAIRRO-CENTRO")
                    }
                    else -> {
                        findViewById<ChipCloud>(R.id.sogil_times_direction_day).addChip("CENTRO-BAIRRO")
                    }
                }
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            findViewById<ChipCloud>(R.id.sogil_times_direction_day).addChip("BAIRRO-CENTRO")
        }

        // Tapping a chip does not filter; it closes the screen with a result code. Index 0 sets
        // diaTrocado and result 3002, index 1 sets sentidoTrocado and result 3001.
        findViewById<ChipCloud>(R.id.sogil_times_direction_day).setChipListener(
                object : ChipListener {

                    override fun chipSelected(index: Int) {
                        presenter.diaTrocado = index == 0
                        presenter.sentidoTrocado = index == 1
                        setResult(if (index == 0) 3002 else 3001)
                        finish()
                    }

                    override fun chipDeselected(index: Int) {
                    }
                }
        )

        // The order here fixes the sortedBy values: HORÁRIO is 0 and LINHA is 1.
        findViewById<ChipCloud>(R.id.sogil_times_chips).addChip("HORÁRIO")
        findViewById<ChipCloud>(R.id.sogil_times_chips).addChip("LINHA")

        try {
            // EM TRÂNSITO, index 2, is offered only when at least one schedule has a non-empty car
            // id.
            if ((presenter.horarios).any { it.car.id.isNotEmpty() })
                findViewById<ChipCloud>(R.id.sogil_times_chips).addChip("EM TRÂNSITO")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
        }

        // Selecionando o modo de visualização da lista
        findViewById<ChipCloud>(R.id.sogil_times_chips).setSelectedChip(sortedBy)
        findViewById<ChipCloud>(R.id.sogil_times_chips).setChipListener(
                object : ChipListener {

                    override fun chipSelected(index: Int) {
                        sortedBy = index
                        filterHorarios("")
                    }

                    // Deselecting selects the same chip again, so one sort mode always stays
                    // selected.
                    override fun chipDeselected(index: Int) {
                        sortedBy = index
                        findViewById<ChipCloud>(R.id.sogil_times_chips).setSelectedChip(sortedBy)
                    }
                }
        )

        findViewById<ImageView>(R.id.sogil_times_btn_filter_toggle).setOnClickListener {
            // The view tag must already be a String; "^" means the container is shown, so a click
            // hides it and flips the arrow, and any other value shows it again.
            if (it.tag as String == "^") {
                it.tag = "v"
                findViewById<ImageView>(R.id.sogil_times_btn_filter_toggle)
                        .setImageResource(R.drawable.ic_arrow_down_black_24dp)
                findViewById<LinearLayout>(R.id.sogil_times_horario_container).hide()
            } else {
                it.tag = "^"
                findViewById<ImageView>(R.id.sogil_times_btn_filter_toggle)
                        .setImageResource(R.drawable.ic_arrow_up_black_24dp)
                findViewById<LinearLayout>(R.id.sogil_times_horario_container).show()
            }
        }
    }

    fun filterHorarios(filter: String) {
        isFiltered = filter.isNotEmpty()

        invalidateOptionsMenu()

        val chips = findViewById<ChipCloud>(R.id.sogil_times_chips)
        // Sort chips are hidden while a text filter is active, since the toggle item takes over.
        chips.showIf(!isFiltered)

        try {
            // With no schedules, or when reading them throws, the method stops here and leaves the
            // list and title as they were.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        filtered.clear()
        // The presenter filters and sorts; filtered is then refilled from that result before any
        // headers or ads are added.
        filteredAux = presenter.filterHorarios(filter, sortedBy)
        filtered.addAll(filteredAux)
        // The count covers only real schedules, not headers or ads.
        findViewById<TextView>(R.id.sogil_times_horario_title).text = "${filteredAux.size} Horários"

        // An empty result only refreshes the adapter and skips grouping, ads and scrolling.
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        val tmp = arrayListOf<Any>()
        // LINHA mode adds the variant name before each change of signpost. For signposts A, A, B
        // this gives h0, h1, variant of h2, h2; the first group gets no header because
        // currentSignpost starts at the first item's value. pos keeps each item's index in
        // filteredAux.
        if (sortedBy == 1) {
            var currentSignpost = filteredAux.first().signpost

            filteredAux.forEachIndexed { i, h ->

                h.pos = i

                // Insere o nome da variante antes de cada novo grupo de itinerário
                if (currentSignpost != h.signpost) {
                    tmp.add(h.variant)
                    currentSignpost = h.signpost
                }

                tmp.add(h)
            }

            filtered.clear()
            filtered.addAll(tmp)
        }

        // Inserindo anúncios
        filtered = presenter.insertAds(this, filtered, R.string.ad_sogil_banner.asString())

        var position = 0
        // Only the HORÁRIO sort scrolls to the time nearest now; the other modes start at position
        // 0.
        if (sortedBy == 0) position = searchForNearHour()

        // The adapter learns the filter state, the target position and whether headers are in the
        // list.
        adapter!!.updateFilters(isFiltered, position, sortedBy == 1)

        findViewById<RecyclerScheduleView>(R.id.sogil_times_horario_list).smoothScrollTo(position)
    }

    override fun reloadList() {
        filterHorarios("")
    }

    /**
     * Listener para tratar do compartilhamento de linha
     */
    override fun startLocationService(h: Schedule) {
        // The chosen schedule is copied into sharedData before the dialog, so it is there even if
        // the user answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.lineID = h.variantID
        app.internal.sharedData.line = h.variant
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            positiveButton("Sim") {
                // On "Sim", LocationService gets the start action, sharing is flagged globally,
                // and this trip id is marked as shared.
                startService(Intent(this@SogilTimesActivity, LocationService::class.java).apply { action = "br.com.garnovio.japassou.action.start" })
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true

                // Unlike the save action, this map also holds the encoded sharedData, which
                // initDefaults later reads back for the hour and id.
                filter = mutableMapOf(
                        "tipo" to (if (presenter.tipo == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.tipo)
                        }),
                        "origem" to (if (presenter.origem == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.origem)
                        }),
                        "destino" to (if (presenter.destino == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.destino)
                        }),
                        "dia" to (if (presenter.dia == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.dia)
                        }),
                        "servico" to (if (presenter.servico == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.servico)
                        }),
                        "linha" to (if (presenter.linha == null) {
                            ""
                        } else {
                            json.encodeToString(presenter.linha)
                        }),
                        "sharedData" to (if (app.internal.sharedData == null) {
                            ""
                        } else {
                            json.encodeToString(app.internal.sharedData)
                        }))

                // Atualizando shorcut
                app.internal.search = Shortcut("", app.currentCompany.name,
                        if (filter == null) {
                            ""
                        } else {
                            json.encodeToString(
                                    filter)
                        })

                // The cancel button appears with a 500 ms bounce so the user can stop sharing.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator
                        .animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                // The list is reloaded so the rows reflect the new sharing state.
                filterHorarios("")
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // The selected schedule is copied into foundData before the base class handles the search.
        app.internal.foundData.company = h.company
        app.internal.foundData.service = h.service
        app.internal.foundData.direction = h.direction
        app.internal.foundData.days = h.day
        app.internal.foundData.hour = h.hour
        app.internal.foundData.lineID = h.variantID
        app.internal.foundData.line = h.variant
        app.internal.foundData.id = h.id
        super.findListener(h)
    }

    fun gpsListener(h: Schedule) {
        // The feature is off unless the remote setting findSogil is enabled.
        if (!app.firebase.settings.findSogil) return

        // Without fine location access the method asks for it and returns either way, so the user
        // must tap again after granting; a permanent denial points them to the system settings.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, permanentlyDenied ->
                if (permanentlyDenied) {
                    showSettingsDialog("Olá!\n\n" +
                            "O App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\n" +
                            "Vá nas configurações e abilite esta permissão.")
                }
            }

            return
        }

        // With the beta flag on, a warning dialog comes first; both paths open SogilFindActivity
        // with the schedule passed as JSON under "h".
        if (app.firebase.settings.findSogilBeta) {
            alert {
                title = "EXPERIMENTAL!!!"
                message = "As informações sobre o posicionamento podem estar <strong>imprecisas</strong>.<br><br>Tenha em mente que esta funcionalidade pode ser removida a qualquer momento sem aviso prévio.".asHtml()
                positiveButton("OK") {
                    startActivity<SogilFindActivity>(
                        "h" to (if (h == null) "" else json.encodeToString(h)),
                    )
                }
            }.show()
        } else {
            startActivity<SogilFindActivity>(
                "h" to json.encodeToString(h),
            )
        }
    }
}
