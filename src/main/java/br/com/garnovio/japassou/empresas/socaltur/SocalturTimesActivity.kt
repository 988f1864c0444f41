/*
 * Shows a bus line's timetable, filtered by direction and by day type, which the user picks from
 * two chip groups. onCreate takes the presenter from the current company and sets the toolbar. It
 * then runs initDefaults, which picks defaults from today's date and time and fills the shared
 * sharing data, then initViews, which builds the adapter over `filtered` and preselects the chips,
 * then initListeners. onResume and every chip change call filterHorarios, which refills `filtered`
 * from the presenter, inserts ads and scrolls to the nearest hour. Confirming a location share
 * starts LocationService and stores a Shortcut whose JSON initDefaults later reads to restore the
 * shared hour.
 */
package br.com.garnovio.japassou.empresas.socaltur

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
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.toJson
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
import kotlinx.android.synthetic.main.activity_metroplan_times.*
import org.jetbrains.anko.alert
import java.util.Calendar

class SocalturTimesActivity : ScheduleBaseActivity() {

    private var adapter: HorariosAdapter? = null
    /**
     * The default instance is only used until onCreate replaces it with the company's presenter.
     */
    var presenter = HorariosPresenter()
    /**
     * Holds the decoded saved-search map; only its "sharedData" entry is read, in initDefaults.
     */
    private var filter = mutableMapOf<String, String>()
    /**
     * Direction code: "BC" is chip index 0 and "CB" is chip index 1.
     */
    var sentido = "BC"
    /**
     * Day code: "UTE", "SAB" and "DOM" are chip indices 0, 1 and 2.
     */
    var dias = "UTE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)

        app.setupInterstitialAd()
        presenter = app.currentCompany.pres() as HorariosPresenter
        // If the line's text or value throws, the exception is recorded and the toolbar falls back
        // to the company name with a "Horários" subtitle.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(),
                    "<i>${presenter.linha.value.tuc()}</i>")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        // Order matters: initDefaults must set sentido and dias before initViews selects chips
        // from them.
        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refilters on every resume with the current chip state, so returning to the screen
        // redraws the list.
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
                initShortcutSaveDialog(app.currentCompany.name, mutableMapOf("linha" to presenter.linha.toJson()),
                        presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share -> {
                // Only Schedule entries of filtered are exported, so ad rows added by insertAds
                // stay out of the PDF.
                sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.servico.text,
                        presenter.linha.text, "", "")
            }
        }
        // The base result is returned even for handled items, so the base class still sees them.
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // Example: on a Saturday dias becomes "SAB", which initViews maps to chip index 1.
        dias = when {
            Dates.today.isSaturday() -> "SAB"
            Dates.today.isSunday() -> "DOM"
            else -> "UTE"
        }

        // A PARTIR DO MEIO-DIA O SENTIDO PADRÃO É CENTRO-BAIRRO
        sentido = when {
            // The window runs from 12:00 to the end of today, so at 13:30 the result is "CB" and
            // at 09:00 it is "BC".
            Dates.today in (Dates.today.beginningOfDay + Duration(Calendar.HOUR, 12))..Dates.today.endOfDay -> "CB"
            else -> "BC"
        }

        // Sharing data starts with service "COM", hour "00:00" and upper-cased defaults; the line
        // code and name are filled below with fixed fallbacks.
        app.internal.sharedData = SharedData(company = app.currentCompany.name, service = "COM",
                direction = sentido.tuc(), days = dias.tuc(), hour = "00:00")
        app.internal.sharedData.lineID = try {
            presenter.linha.codigo.tuc()
        } catch(e: Exception) {
            App().crashlytics.recordException(e)
            "R750"
        }

        app.internal.sharedData.line = try {
            presenter.linha.nome.tuc()
        } catch(e: Exception) {
            App().crashlytics.recordException(e)
            "NOVO HAMBURGO - IVOTI"
        }

        // A saved search holds a string map whose "sharedData" value is itself JSON; only its hour
        // is carried into the current sharing data.
        if (app.internal.search != null) {
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            filter = Gson().fromJson(app.internal.search?.filter, type)
            val sharedData = Gson().fromJson(filter["sharedData"], SharedData::class.java)
            app.internal.sharedData.hour = sharedData.hour
        }
    }

    private fun initViews() {
        // The first callback does nothing; the others forward row actions to the listener methods.
        adapter = HorariosAdapter(filtered, {},
                { horario -> routeListener(horario) },
                { horario -> shareListener(horario) },
                {horario -> findListener(horario)},
                { horario, chronometer ->  alarmListener(horario, chronometer)},
                { horario -> showRouteListener(horario) }
        )
        metroplan_times_horario_list.adapter = adapter
        metroplan_times_horario_list.scheduleLayoutAnimation()

        // The order of addChip calls defines the indices that the listeners and the preselection
        // below rely on.
        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")
        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        metroplan_times_dias_chip.addChip("DOMINGOS")

        // SETA FILTROS DE ACORDO COM FILTRO JÁ SELECIONADO (SE HOUVER)
        metroplan_times_sentido_chip.setSelectedChip(when(sentido) { "BC" -> 0 "CB" -> 1 else -> 0 })
        metroplan_times_dias_chip.setSelectedChip(when(dias) { "UTE" -> 0 "SAB" -> 1 "DOM" -> 2 else -> 0 })
    }

    private fun initListeners() {
        metroplan_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipDeselected(i: Int) {
                // QUANDO RE-SELECIONADO, MANTÉM O CHIP SELECIONADO NA INTERFACE
                sentido = when (i) { 0 -> "BC" else -> "CB" }
                metroplan_times_sentido_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(i: Int) {
                sentido = when (i) { 0 -> "BC" else -> "CB" }
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipDeselected(i: Int) {
                // Indices other than 1 and 2 fall back to "UTE".
                dias = when(i) { 1 -> "SAB" 2 -> "DOM" else -> "UTE"}
                metroplan_times_dias_chip.setSelectedChip(i)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(i: Int) {
                dias = when(i) { 1 -> "SAB" 2 -> "DOM" else -> "UTE"}
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The button's tag must already be a String holding the state: "^" means the container
            // is shown and "v" means it is hidden, and each click flips the tag, the icon and the
            // visibility.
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
        // The title is reset first, so the early returns below leave the generic text instead of a
        // stale count.
        metroplan_times_horario_title.text = R.string.info_horarios.asString()

        // Shows the name, plus the via on a second line when the via is non-empty; a null via
        // throws at !! and falls back to the company name.
        metroplan_times_horario_linha.text = try {
            (if (presenter.linha.via!!.isEmpty()) presenter.linha.nome else "${presenter.linha.nome}\n${presenter.linha.via}")
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }

        try {
            // With no schedules loaded, or if reading them throws, the list is left as it was.
            if (presenter.horarios.isNullOrEmpty()) {
                return
            }
        } catch(e: Exception) {
            App().crashlytics.recordException(e)
            return
        }

        // filtered is cleared and refilled in place before the adapter is notified.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        adapter?.notifyDataSetChanged()
        // The count is taken before ads are inserted, so 12 matching trips show "12 Horários"
        // whatever ads follow.
        metroplan_times_horario_title.text = "${filtered.size} Horários"
        if (filtered.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }

        // insertAds returns a list that replaces filtered; the next call clears whatever list
        // filtered then refers to.
        filtered = presenter.insertAds(this, filtered, R.string.ad_socaltur_banner.asString())

        // The position found is passed to the adapter and also used as the scroll target.
        val found = searchForNearHour()

        adapter!!.updateFilters(found)
        metroplan_times_horario_list.smoothScrollTo(found)
    }

    /**
     * Reloads using the currently selected direction and days.
     */
    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // The chosen row is copied into the sharing data before the dialog, so it holds these
        // values even if the user answers "Não".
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
            // The dialog cannot be dismissed without answering.
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            // A yes starts the service, marks this id as shared, and saves a Shortcut with the
            // linha and sharedData JSON that initDefaults decodes.
            positiveButton("Sim") {
                val intent = Intent(this@SocalturTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                app.internal.search = Shortcut("", app.currentCompany.name,
                        Gson().toJson(mutableMapOf("linha" to presenter.linha.toJson(),
                                "sharedData" to app.internal.sharedData.toJson())))

                // Shows the cancel button with a 500 ms bounce, then refilters so the list is
                // redrawn.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                ViewAnimator
                        .animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                        .bounceIn()
                        .interpolator(BounceInterpolator())

                        .duration(500)
                        .start()
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Every identifying field of the row is copied into foundData before the base handling
        // runs.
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
