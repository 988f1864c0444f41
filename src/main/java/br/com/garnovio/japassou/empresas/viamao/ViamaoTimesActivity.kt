/*
 * Shows the bus timetable for one line, filtered by direction ("BC" or "CB") and by day group
 * ("UTE", "SAB" or "DOM") through two chip rows. onCreate takes the presenter from the current
 * company, picks defaults from today's date and any saved search, then builds the adapter and
 * chips and wires the listeners. onResume and every chip change call filterHorarios, which refills
 * the inherited `filtered` list from the presenter, inserts ads and scrolls to the index given by
 * searchForNearHour. startLocationService copies a schedule into app.internal.sharedData and, once
 * the user confirms, starts LocationService and stores the share as a saved search that
 * initDefaults reads back later.
 */
package br.com.garnovio.japassou.empresas.viamao

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.empresas.viamao.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.viamao.mvp.HorariosPresenter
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
import khronos.rangeTo
import kotlinx.android.synthetic.main.activity_viamao_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class ViamaoTimesActivity: ScheduleBaseActivity() {

    /**
     * This default instance is replaced in onCreate by a cast of the company's presenter, and that
     * cast throws if the presenter is not a HorariosPresenter.
     */
    private var presenter = HorariosPresenter()
    private var adapter: HorariosAdapter? = null
    /**
     * Chip index 0 maps to "BC" and index 1 maps to "CB"; for dias, indexes 0, 1 and 2 map to
     * "UTE", "SAB" and "DOM".
     */
    var sentido = "BC"
    var dias = "UTE"
    /**
     * Holds the string map that is built for a saved shortcut or read back from one.
     */
    var filter: Map<String, String> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viamao_times)

        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter

        // If the presenter's line or service cannot be read, the exception is recorded and the
        // toolbar falls back to the company name with "Horários".
        try {
            setupToolbar(app.currentCompany, presenter.linha.text, "<i>${presenter.servico.text.tuc()}</i>")

        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        // initDefaults must run before initViews, because initViews selects the chips from sentido
        // and dias.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // The filter runs again on every resume, so the list reflects any sharing state changed
        // elsewhere.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.schedule_action_save -> {
                // Each presenter field is JSON-encoded, and an empty string is stored when the
                // field is null.
                filter = mutableMapOf(
                        "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                        "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )
                initShortcutSaveDialog(app.currentCompany.name, filter, with(presenter.linha.text) { asHtml() })
            }
            R.id.schedule_action_share -> {
                // Only Schedule entries are kept, so ad items inserted into `filtered` are left
                // out of the PDF.
                sendAsPDF(filtered.mapNotNull { it as? Schedule } as MutableList<Schedule>, "", presenter.linha.text, "", "")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Saturday gives "SAB", Sunday gives "DOM" and every other day gives "UTE".
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // When the current time falls between the start of today plus Duration(10, 12) and the end
        // of today, the default is "CB"; otherwise it is "BC".
        sentido = if ((Dates.today.beginningOfDay + Duration(10, 12) .. Dates.today.endOfDay).contains(Dates.today)) "CB" else "BC"

        // Without a saved search, hour and id come from a default SharedData.
        var data = SharedData()

        if (app.internal.search != null) {
            // The saved search's filter is parsed as a string map, and its "sharedData" entry
            // (written by startLocationService) restores the hour and id.
            filter = Gson().fromJson<Map<String, String>>(app.internal.search?.filter, object : TypeToken<Map<String,String>>(){}.type)!!
            data = Gson().fromJson(filter["sharedData"], SharedData::class.java)
        }

        // Direction and days are stored upper-cased, while the hour and id carry over from the
        // restored data.
        app.internal.sharedData = SharedData(company = app.currentCompany.name, direction = sentido.tuc(), days = dias.tuc(), hour = data.hour, id = data.id)
        app.internal.sharedID = data.id
    }

    private fun initViews() {
        // The adapter receives the `filtered` list and five callbacks; the first callback does
        // nothing.
        adapter = HorariosAdapter(filtered,
                { },
                { h -> routeListener(h) },
                { h -> shareListener(h) },
                { h -> findListener(h) },
                { h -> showRouteListener(h) }
        )

        viamao_times_horario_list.setAdapter(adapter)

        // Sentido Horario
        viamao_times_sentido_chip.addChip("BAIRRO-CENTRO")
        viamao_times_sentido_chip.addChip("CENTRO-BAIRRO")
        viamao_times_sentido_chip.setSelectedChip(when(sentido){
            "BC" -> 0
            "CB" -> 1
            else -> 0
        })

        // Dias da semana
        viamao_times_dias_chip.addChip("ÚTEIS")
        viamao_times_dias_chip.addChip("SÁBADOS")
        viamao_times_dias_chip.addChip("DOMINGOS")
        viamao_times_dias_chip.setSelectedChip(when(dias){
            "UTE" -> 0
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        viamao_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(i: Int) {
                sentido = if (i == 0) {
                    "BC"
                } else {
                    "CB"
                }
                filterHorarios(dias, sentido)
            }

            // Deselecting a chip selects it again, so one chip always stays active and the list is
            // filtered again.
            override fun chipDeselected(i: Int) {
                sentido = if (i == 0) {
                    "BC"
                } else {
                    "CB"
                }
                viamao_times_sentido_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }
        })

        viamao_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(i: Int) {
                dias = when (i) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }

            // Same index mapping as chipSelected; reselecting keeps one day group chosen at all
            // times.
            override fun chipDeselected(i: Int) {
                dias = when (i) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                viamao_times_dias_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }
        })

        // The view's tag records the state: "^" means the container is visible, and a click
        // switches it to "v" and hides it.
        viamao_times_btn_filter_toggle.setOnClickListener {
            if (it.tag as String == "^") {
                viamao_times_btn_filter_toggle.tag = "v"
                viamao_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                viamao_times_horario_container.hide()
            } else {
                viamao_times_btn_filter_toggle.tag = "^"
                viamao_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                viamao_times_horario_container.show()
            }
        }
    }

    fun filterHorarios(dia: String, sentido: String) {
        // The title is reset first, so the informational text stays visible when there is nothing
        // to list.
        viamao_times_horario_title.text = R.string.info_horarios.asString()

        try {
            // Returns early when the presenter has no schedules, and also when reading them
            // throws; in that case the exception is recorded.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            return
        }

        // Limpa lista antes de inserir os novos horarios
        filtered.clear()

        // The count is taken before ads are inserted, so the title shows only schedules.
        filtered.addAll(presenter.filterHorarios(dia, sentido))
        viamao_times_horario_title.text = "${filtered.size} Horários"

        // Lista vazia: apenas atualiza o adapter
        if (filtered.isEmpty()) {
            // An empty result only refreshes the adapter, which skips ad insertion and scrolling.
            adapter!!.notifyDataSetChanged()
            return
        }

        // insertAds returns the list with ad entries mixed in, and that list becomes `filtered`.
        filtered = presenter.insertAds(this, filtered, R.string.ad_viamao_banner.asString())

        // The nearest-hour index drives both the adapter's filter update and the scroll position.
        val index = searchForNearHour()
        adapter!!.updateFilters(index)
        viamao_times_horario_list.smoothScrollTo(index)
    }

    /**
     * This base-class hook reruns the filter with the current chip selections.
     */
    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // The schedule is copied into sharedData before the dialog opens, so these values stay set
        // even when the user answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.lineID = h.lineID
        app.internal.sharedData.line = h.line
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id
        alert {
            title = "EXPERIMENTAL!!!"
            message = "As seguintes informações estão corretas?<br><br>Sentido: <strong>${h.direction}</strong><br>Dias: <strong>${h.dayF}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            positiveButton("Sim") {
                // On confirmation, LocationService is started with the start action.
                Intent(this@ViamaoTimesActivity, LocationService::class.java).also {
                    it.action = "br.com.garnovio.japassou.action.start"
                    startService(it)
                }

                toastyShow("s", "OK, você está compartilhando a linha.${"\n"}Olhe na barra de notificações.")
                // Marks sharing as active and flags this schedule id as shared; the filter now
                // includes sharedData, so a later initDefaults can restore the hour and id.
                app.internal.apply {
                    isSharing = true
                    shares[app.internal.sharedData.id] = true

                    filter = mutableMapOf(
                            "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                            "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                            "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                            "sharedData" to (sharedData?.let { json.encodeToString(it) } ?: "")
                    )
                    // The shortcut's first argument is empty, the second is the company name and
                    // the third is the JSON-encoded filter.
                    search = Shortcut("", app.currentCompany.name, filter?.let { json.encodeToString(it) } ?: "")
                }
                // The cancel button is shown with a bounce animation of 500 ms.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                // Filters again so the list reflects the new sharing state.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // The chosen schedule is copied into foundData before the base class handles the find.
        with(app.internal.foundData) {
            this.company = h.company
            this.service = h.service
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
