/*
 * Shows a timetable screen for one bus line of the current company. The screen picks a default day
 * type and direction from today's date and time, then lists the matching entries with selector
 * chips. onCreate runs initDefaults, initViews and initListeners in that order. onResume and every
 * chip change call filterHorarios. filterHorarios refills the inherited filtered list and scrolls
 * to the nearest departure. The fields dias and sentido, the presenter, and
 * app.internal.sharedData and search are shared by all these methods. startLocationService asks
 * the user to confirm a chosen entry, then starts LocationService and stores a shortcut that
 * initDefaults reads back.
 */
package br.com.garnovio.japassou.empresas.wendling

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
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.hours
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo
import kotlinx.android.synthetic.main.activity_metroplan_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class WendlingTimesActivity : ScheduleBaseActivity() {

    /**
     * Replaced in onCreate by the current company's presenter. The cast there throws if that
     * presenter is not a HorariosPresenter.
     */
    var presenter = HorariosPresenter()
    private var adapter: HorariosAdapter? = null
    /**
     * Day code "UTE", "SAB" or "DOM", matching dias chip index 0, 1 and 2.
     */
    private var dias = "UTE"
    /**
     * Direction code "BC" or "CB", matching sentido chip index 0 and 1.
     */
    private var sentido = "BC"
    /**
     * Filled only from a saved search shortcut. Here only its "sharedData" entry is read.
     */
    private var filter: MutableMap<String, String> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)

        app.setupInterstitialAd()

        presenter = app.currentCompany.pres() as HorariosPresenter

        // Reading presenter.linha may throw. If it does, the exception is recorded and the toolbar
        // falls back to the company name with a fixed subtitle.
        try {
            setupToolbar(app.currentCompany,
                    presenter.linha.text.tuc(), "<i>${presenter.linha.value.tuc()}</i>")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)

            setupToolbar(null, app.currentCompany.name.tuc(),
                    "Horários")
        }

        // initViews selects chips from dias and sentido, so initDefaults must run first.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onDestroy() {
        // Shows the interstitial ad before the base class tears the activity down.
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
                // Each value is the kotlinx JSON of servico or linha, or an empty string when
                // null.
                val map = mutableMapOf(
                        "servico" to (presenter.servico?.let { json.encodeToString(it) } ?: ""),
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: "")
                )

                initShortcutSaveDialog(app.currentCompany.name, map, presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad entries that insertAds mixed in, so only Schedule
                // rows go into the PDF.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.servico.text, presenter.linha.text, "", "")
            }
        }

        // Both menu branches still return the base class result.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Refiltering on every resume recomputes the nearest departure against the current time.
        filterHorarios(dias, sentido)

        initLocation()
    }

    /**
     * Example: on a Saturday at 13:30, dias becomes "SAB" and sentido becomes "CB". On a Tuesday
     * at 09:00, they become "UTE" and "BC".
     */
    private fun initDefaults() {
        // Seta os dias e o sentido
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // From noon until the end of the day the default direction is CB
        sentido = if (Dates.today in (Dates.today.beginningOfDay + 12.hours)..Dates.today.endOfDay)
            "CB" else "BC"

        // Places default data for location service
        app.internal.sharedData = SharedData(app.currentCompany.name, "COM", sentido.tuc(), dias.tuc(),
                hour = "00:00").apply {
            // If the line code cannot be read, the exception is recorded and a fixed code is used.
            lineID = try {
                presenter.linha.codigo.tuc()
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                "RT251"
            }
            // Same fallback pattern for the line name.
            line = try {
                presenter.linha.nome.tuc()
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                "ROTA UNIVERS. N. HAMBURGO / FEEVALE I E II / DOIS IRMÃOS"
            }
        }

        // Se vier de um atalho (Search)
        if (app.internal.search != null) {
            // The TypeToken keeps the generic map type, so Gson can rebuild a MutableMap<String,
            // String>.
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            filter = app.gson.fromJson<MutableMap<String, String>>(app.internal.search?.filter, type)

            // Only the hour is copied from the saved shared data. Direction and days keep today's
            // defaults.
            val data: SharedData = app.gson.fromJson(filter["sharedData"], SharedData::class.java)
            app.internal.sharedData.hour = data.hour
        }
    }

    private fun initViews() {
        // The adapter is given the filtered list itself. The first callback does nothing, and the
        // others forward to the base class listeners.
        adapter = HorariosAdapter(filtered,
                { it -> },
                { h -> routeListener(h) },
                { h -> shareListener(h) },
                { h -> findListener(h) },
                { h, n -> alarmListener(h, n) },
                { h -> showRouteListener(h) }
        )

        metroplan_times_horario_list.setAdapter(adapter as HorariosAdapter)
        metroplan_times_horario_list.scheduleLayoutAnimation()

        // ChipCloud Sentido
        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        // The add order fixes the indices used by the sentido listener: 0 is BC and 1 is CB.
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")

        // ChipCloud Dias
        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        // Index 0 is UTE, 1 is SAB and 2 is DOM, which must match the listener and the selection
        // below.
        metroplan_times_dias_chip.addChip("DOMINGOS")

        // Atualiza Chip seleção
        metroplan_times_sentido_chip.setSelectedChip(if (sentido == "CB") 1 else 0)
        // The selection follows the mapping above, for example "DOM" selects index 2.
        metroplan_times_dias_chip.setSelectedChip(when (dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners() {
        metroplan_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }

            // Deselecting reselects the same chip, so one direction always stays selected and the
            // list is refiltered anyway.
            override fun chipDeselected(index: Int) {
                sentido = if (index == 0) "BC" else "CB"
                metroplan_times_sentido_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                dias = when (index) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }

            // As with direction, a day chip cannot be left unselected.
            override fun chipDeselected(index: Int) {
                dias = when (index) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                metroplan_times_dias_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The tag records the current state. "^" hides the list container and switches to "v";
            // any other tag shows it and switches back to "^".
            val v = it.tag as String
            when (v) {
                "^" -> {
                    metroplan_times_btn_filter_toggle.tag = "v"
                    metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                    metroplan_times_horario_container.hide()
                }
                else -> {
                    metroplan_times_btn_filter_toggle.tag = "^"
                    metroplan_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                    metroplan_times_horario_container.show()
                }
            }
        }
    }

    fun filterHorarios(dias: String, sentido: String) {
        // The title is reset before the early returns below, so it never shows a stale count.
        metroplan_times_horario_title.text = R.string.info_horarios.asString()
        metroplan_times_horario_linha.text = try {
            // The via text, when present, goes on a second line under the line name.
            if (presenter.linha.via.isEmpty()) presenter.linha.nome
            else
                "${presenter.linha.nome}\n${presenter.linha.via}"
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }

        // Acrescenta um check na lista
        try {
            // With no loaded entries, the method leaves filtered and the adapter unchanged.
            if (presenter.horarios?.isNotEmpty() != true)
                return
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return
        }

        // Clearing and refilling in place keeps the adapter, which holds this same list, in step.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // The count is taken before ads are inserted. For example, 12 matching entries show "12
        // Horários".
        metroplan_times_horario_title.text = "${filtered.size} Horários"

        if (filtered.isEmpty()) {
            // An empty result only refreshes the list, with no ads and no scrolling.
            adapter!!.notifyDataSetChanged()
            return
        }

        // filtered is assigned the list returned by insertAds. The next departure is searched in
        // that list, then the adapter is told its position and the list scrolls there.
        filtered = presenter.insertAds(this, filtered, R.string.ad_wendling_banner.asString())

        // Encontra a proxima partida
        val nearHour = searchForNearHour()

        // Atualiza listview
        adapter!!.updateFilters(nearHour)

        // Retorna a posição, colocando o proximo horario em primeiro
        metroplan_times_horario_list.smoothScrollTo(nearHour)
    }

    /**
     * Called by the base class to redraw the list with the current chip state.
     */
    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // These fields are written before the dialog opens, so they stay set even if the user
        // answers "Não".
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>" +
                    "Sentido: <strong>${h.direction}</strong><br>" +
                    "Dias: <strong>${h.dayF}</strong><br>" +
                    "Hora: <strong>${h.hour}</strong><br>").asHtml()
            // The dialog can only be closed with one of its two buttons.
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                // LocationService is started with this action string.
                val serviceIntent = Intent(this@WendlingTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                }
                startService(serviceIntent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                // Marks this entry's id as shared. Together with isSharing, this is the state that
                // the refilter at the end of this block redraws with.
                app.internal.shares[app.internal.sharedData.id] = true

                // The saved shortcut carries the line and the shared data. On a later start,
                // initDefaults restores the hour from it.
                val map: Map<String, String> = mutableMapOf(
                        "linha" to (presenter.linha?.let { json.encodeToString(it) } ?: ""),
                        "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )
                app.internal.search = Shortcut("", app.currentCompany.name, json.encodeToString(map), false)

                main_fab_cancel.show()
                // Shows the cancel button with a 500 ms bounce animation.
                ViewAnimator.animate(main_fab_cancel).bounceIn().interpolator(BounceInterpolator()).duration(500).start()

                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Copies every identifying field of the tapped entry into foundData before the base class
        // handles the tap.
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
