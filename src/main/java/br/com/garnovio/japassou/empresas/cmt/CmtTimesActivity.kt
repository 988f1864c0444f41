/*
 * Shows the timetable for the current company's line, filtered by a direction and a day type that
 * the user picks from two chip groups and that default to today's weekday and time. onCreate takes
 * the presenter from the current company and sets the toolbar, then runs initDefaults, initViews
 * and initListeners in that order, since the chip selection in initViews reads the sentido and
 * dias set by initDefaults. filterHorarios is the one refresh path: resume, chip changes,
 * reloadList and a confirmed share all call it to refill the filtered list, insert ads and scroll
 * to the nearest hour. startLocationService and findListener copy a chosen Schedule into the app's
 * shared state before sharing it or handing it to the base class.
 */
package br.com.garnovio.japassou.empresas.cmt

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
import khronos.Duration
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo

import kotlinx.android.synthetic.main.activity_metroplan_times.*

import org.jetbrains.anko.alert

class CmtTimesActivity : ScheduleBaseActivity() {
    private lateinit var adapter: HorariosAdapter
    var presenter = HorariosPresenter()
    /**
     * Filled only from a saved search's JSON in initDefaults, and its "sharedData" entry is
     * decoded again there to restore the hour.
     */
    private var filter: MutableMap<String, String> = mutableMapOf()
    /**
     * Holds "BC" or "CB", which map to chip positions 0 and 1 of the direction chips.
     */
    var sentido = "BC"
    /**
     * Holds "UTE", "SAB" or "DOM", which map to chip positions 0, 1 and 2 of the day chips.
     */
    var dias = "UTE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_times)

        app.setupInterstitialAd()

        // The cast needs the current company's presenter to be a HorariosPresenter, and the rest
        // of the class reads its linha and horarios.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // The linha!! calls throw when no line is selected, so the catch records the error and
        // falls back to the company name with a plain "Horários" subtitle.
        try {
            setupToolbar(
                currentCompany = app.currentCompany,
                title = presenter.linha!!.text.tuc(),
                subtitle = "<i>${presenter.linha!!.value.tuc()}</i>"
            )
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            setupToolbar(
                title = app.currentCompany.name.tuc(),
                subtitle = "Horários"
            )
        }

        initDefaults()
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt each time the screen returns to the foreground, using the current
        // chip values, before initLocation runs.
        filterHorarios(dias, sentido)
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is shown before super.onDestroy tears the activity down.
        app.interstitialAdShow()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.schedule_action_save -> initShortcutSaveDialog(app.currentCompany.name, mutableMapOf("linha" to presenter.linha!!.json()), presenter.linha!!.nome.asHtml())
            // filterIsInstance drops the inserted ad items, so only Schedule rows go into the PDF.
            R.id.schedule_action_share -> sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>,presenter.servico.text,presenter.linha!!.text, "", "")
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initDefaults() {
        // For example, on a Sunday isSaturday is false and isSunday is true, so dias becomes
        // "DOM", and the day chips later select position 2.
        dias = when {
            Dates.today.isSaturday -> "SAB"
            Dates.today.isSunday -> "DOM"
            else -> "UTE"
        }

        // Times from a fixed offset after the start of today up to the end of the day select "CB",
        // and earlier times select "BC".
        sentido = if (Dates.today in (Dates.today.beginningOfDay + Duration(10, 12)..Dates.today.endOfDay))
            "CB"
        else
            "BC"

        // The shared state is reset on every open, with the hour at "00:00" until a saved search
        // overrides it below.
        app.internal!!.sharedData = SharedData(
            company = app.currentCompany.name,
            service = "MET",
            direction = sentido.toUpperCase(),
            days = dias.tuc(),
            hour = "00:00"
        )
        // Without a line, the id and name fall back to fixed defaults, so sharedData never keeps
        // an empty line.
        app.internal!!.sharedData.lineID = try {
            presenter.linha!!.codigo.toUpperCase()
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            "M101"
        }
        app.internal!!.sharedData.line = try {
            presenter.linha!!.nome.toUpperCase()
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            "TM1 - MATHIAS / RESTINGA"
        }

        // The saved search has the shape that startLocationService stores: a "linha" entry and a
        // "sharedData" entry, each held as JSON text.
        if (app.internal?.search != null) {
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            filter = app.gson.fromJson(app.internal?.search?.filter, type)
            app.internal!!.sharedData.hour = app.gson.fromJson<SharedData>(
                filter["sharedData"],
                SharedData::class.java
            ).hour
        }
    }

    private fun initViews() {
        // The adapter is built over the inherited filtered list, and its first callback does
        // nothing.
        adapter = HorariosAdapter(
            filtered,
            { _ -> },
            { h -> routeListener(h) },
            { h -> shareListener(h) },
            { h -> findListener(h) },
            { h, t -> alarmListener(h, t) },
            { h -> showRouteListener(h) }
        )
        metroplan_times_horario_list.setAdapter(adapter)
        metroplan_times_horario_list.scheduleLayoutAnimation()

        metroplan_times_sentido_chip.addChip("BAIRRO-CENTRO")
        metroplan_times_sentido_chip.addChip("CENTRO-BAIRRO")
        metroplan_times_dias_chip.addChip("ÚTEIS")
        metroplan_times_dias_chip.addChip("SÁBADOS")
        metroplan_times_dias_chip.addChip("DOMINGOS")

        // Any value other than the known codes selects the first chip.
        metroplan_times_sentido_chip.setSelectedChip(
            when (sentido) {
                "BC" -> 0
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
            // Tapping the selected chip deselects it, so it is selected again to keep one
            // direction always chosen.
            override fun chipDeselected(position: Int) {
                sentido = if (position == 0) "BC" else "CB"
                metroplan_times_sentido_chip.setSelectedChip(position)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(position: Int) {
                sentido = if (position == 0) "BC" else "CB"
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipDeselected(position: Int) {
                // Position 0 or any unknown position means weekdays.
                dias = when (position) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                metroplan_times_dias_chip.setSelectedChip(position)
                filterHorarios(dias, sentido)
            }

            override fun chipSelected(position: Int) {
                dias = when (position) {
                    1 -> "SAB"
                    2 -> "DOM"
                    else -> "UTE"
                }
                filterHorarios(dias, sentido)
            }
        })

        metroplan_times_btn_filter_toggle.setOnClickListener {
            // The tag holds the toggle state, "^" meaning expanded, so it must already be a String
            // before the first click.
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
        metroplan_times_horario_title.text = R.string.info_horarios.asString()

        // When via is non-empty it goes on a second line under the line name, and any failure
        // falls back to the company name.
        metroplan_times_horario_linha.text = try {
            if (presenter.linha!!.via!!.isEmpty())
                presenter.linha!!.nome
            else
                "${presenter.linha!!.nome}\n${presenter.linha!!.via}"
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            app.currentCompany.name.tuc()
        }

        // If there are no schedules, or reading them throws, the method returns with the title
        // showing the info string and the list left as it was.
        if (try {
                presenter.horarios.isNullOrEmpty()
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                return
            }
        ) return

        // The list from filtered is cleared and refilled in place rather than replaced,
        // before the adapter is told of the change.
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))

        // The count is taken before ads are inserted, so it counts only schedules.
        metroplan_times_horario_title.text = "${filtered.size} Horários"

        // An empty result still notifies the adapter so that old rows disappear, and the ad and
        // scroll steps are skipped.
        if (filtered.isEmpty()) {
            adapter.notifyDataSetChanged()
            return
        }

        // The list is reassigned to the presenter's result with ad entries inserted.
        filtered = presenter.insertAds(this, filtered, R.string.ad_cmt_banner.asString())

        // The same nearest position marks the adapter's highlight and is the scroll target.
        val nearest = searchForNearHour()
        adapter.updateFilters(nearest)

        metroplan_times_horario_list.smoothScrollTo(nearest)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        // These fields are written before the dialog appears, so they stay set even if the user
        // answers "Não".
        app.internal!!.sharedData.direction = h.direction
        app.internal!!.sharedData.days = h.day
        app.internal!!.sharedData.hour = h.hour
        app.internal!!.sharedData.id = h.id

        alert {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>" +
                "Sentido: <strong>${h.direction}</strong><br>" +
                "Dias: <strong>${h.dayF}</strong><br>" +
                "Hora: <strong>${h.hour}</strong><br>").asHtml()
            isCancelable = false
            negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
            // On confirmation the location service starts, sharing is flagged with this id in
            // shares, and a search holding the line and sharedData JSON is stored, which
            // initDefaults reads to restore the hour the next time the screen opens.
            positiveButton("Sim") {
                val intent = Intent(this@CmtTimesActivity, LocationService::class.java)
                intent.action = "br.com.garnovio.japassou.action.start"
                startService(intent)
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal!!.isSharing = true
                app.internal!!.shares.put(app.internal!!.sharedData.id, true)

                val match = mutableMapOf(
                        "linha" to presenter.linha!!.json(),
                        "sharedData" to app.internal!!.sharedData.json()
                )
                app.internal!!.search = Shortcut(
                        "",
                        company = app.currentCompany.name,
                        filter = match.json()
                )

                main_fab_cancel.show()
                ViewAnimator.animate(main_fab_cancel)
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                // The list is refreshed so that it reflects the new sharing state.
                filterHorarios(dias, sentido)
            }
        }.show()
    }

    override fun findListener(h: Schedule) {
        // Every identifying field of the schedule is copied into foundData before the base class
        // handles the find.
        app.internal!!.foundData.company = h.company
        app.internal!!.foundData.service = h.service
        app.internal!!.foundData.direction = h.direction
        app.internal!!.foundData.days = h.day
        app.internal!!.foundData.hour = h.hour
        app.internal!!.foundData.lineID = h.lineID
        app.internal!!.foundData.line = h.line
        app.internal!!.foundData.id = h.id

        super.findListener(h)
    }
}
