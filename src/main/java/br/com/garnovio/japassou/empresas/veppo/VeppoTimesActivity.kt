/*
 * Shows one company's bus schedules, filtered by two chip rows: one for service and one for
 * variant (labelled empresa). onCreate takes the presenter from the current company and sets the
 * toolbar title from its direction. It then runs initDefaults, initViews and initListeners in that
 * order, because the chips are built from the lists that initDefaults fills. onResume and every
 * chip tap call filterHorarios, which refills the inherited filtered list, inserts ads and scrolls
 * to the result of searchForNearHour. The menu saves a shortcut of the presenter's choices or
 * exports the listed schedules as a PDF, and startLocationService starts location sharing after
 * the user confirms.
 */
package br.com.garnovio.japassou.empresas.veppo

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.empresas.veppo.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.veppo.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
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
import kotlinx.android.synthetic.main.activity_veppo_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class VeppoTimesActivity: ScheduleBaseActivity() {
    /**
     * Maps field names to JSON-encoded presenter values. It is either restored from
     * app.internal.search or rebuilt when saving a shortcut or starting to share.
     */
    var filter: Map<String, String> = mutableMapOf()
    var presenter = HorariosPresenter()
    private var servicos = mutableListOf<String>()
    var servico = "TODOS"
    private var empresas = mutableListOf<String>()
    var empresa = "TODAS"
    var dias = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_veppo_times)

        app.setupInterstitialAd()

        // The cast requires the current company's presenter to be a HorariosPresenter; any other
        // type throws here, before the try block.
        presenter = app.currentCompany.pres() as HorariosPresenter
        
        try {
            // "CI" gives the title "POA > CITY" and "IC" gives "CITY > POA". Any other value
            // leaves setupToolbar uncalled, and an exception falls back to the company name with
            // "Horários".
            if (presenter.sentido?.value == "CI") {
                setupToolbar(app.currentCompany, "POA > ${presenter.cidade.text.tuc()}", presenter.dataF)
            } else if (presenter.sentido?.value == "IC") {
                setupToolbar(app.currentCompany, "${presenter.cidade.text.tuc()} > POA", presenter.dataF)
            }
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

        // This runs on every resume, not just after onCreate, so the list is rebuilt with the
        // chips' current selections.
        filterHorarios(servico, empresa)
        
        initLocation()
    }

    override fun onDestroy() {
        // The interstitial is shown before super.onDestroy.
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
                // Each presenter field is JSON-encoded, and a null field becomes an empty string;
                // "data" is stored raw.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                    "sentido" to (presenter.sentido?.let { json.encodeToString(it) } ?: ""),
                    "cidade" to (presenter.cidade?.let { json.encodeToString(it) } ?: ""),
                    "empresa" to (presenter.empresa?.let { json.encodeToString(it) } ?: ""),
                    "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
                    "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
                    "data" to presenter.data
                )

                initShortcutSaveDialog(app.currentCompany.name, filter, presenter.destino.text.asHtml())
            }
            
            R.id.schedule_action_share -> {
                // filterIsInstance drops the ad entries that insertAds added, so only Schedule
                // rows go into the PDF.
                val horarios = filtered.filterIsInstance<Schedule>()

                sendAsPDF(horarios as MutableList<Schedule>, "", presenter.destino.text, "", "")
            }
        }
        
        // The result of super is returned, so the base class also gets to handle the item.
        return super.onOptionsItemSelected(item)
    }

    private lateinit var adapter: HorariosAdapter
    
    private fun initDefaults() {
        var backData = SharedData()
        
        app.internal.search?.let {
            // The saved search's filter JSON is decoded into the map, and its "sharedData" entry
            // is decoded again into backData, which keeps the hour and id of an earlier share.
            filter = Gson().fromJson(it.filter, object : TypeToken<Map<String, String>>() {}.type)
            backData = Gson().fromJson(filter["sharedData"], SharedData::class.java)
        }
        
        // Gives the distinct service names sorted; if reading the schedules throws, the list is
        // empty and no service chips are added.
        servicos = try {
            presenter.horarios.map { it.service }.distinct().sorted().toMutableList() 
        } catch (e: Exception) {
            mutableListOf()
        }

        if (servicos.isNotEmpty()) {
            servicos.add(0, "TODOS")
            servico = servicos[0]
        }
        
        empresas = try {
            presenter.horarios.map { it.variant }.distinct().sorted().toMutableList() 
        } catch (e: Exception) {
            mutableListOf()
        }

        if (empresas.isNotEmpty()) {
            empresas.add(0, "TODAS")
            empresa = empresas[0]
        }
        
        // The company and service are current, while "CI" and "UTE" are fixed; hour and id come
        // from the restored backData, so a share resumed from a saved search keeps its id.
        app.internal.sharedData = SharedData(
            app.currentCompany.name, 
            servico, 
            "CI", 
            "UTE", 
            hour = backData.hour,
            id = backData.id
        )
        app.internal.sharedID = backData.id
    }

    private fun initViews() {
        // The adapter is given the inherited filtered list; the first callback does nothing and
        // the others forward to the base class's listeners.
        adapter = HorariosAdapter(filtered,
            {},
            {h ->
                routeListener(h)
            },
            {h ->
                shareListener(h)
            },
            {h ->
                findListener(h)
            },
            { h, a ->
                alarmListener(h, a)
            }
        )

        veppo_times_horario_list.setAdapter(adapter)
        
        if (servicos.isNotEmpty()) {
            servicos.forEach {
                // Labels are lowercased only for display, and selection is matched by index, not
                // by text.
                veppo_times_servico_chip.addChip(it.tlc())
            }
            veppo_times_servico_chip.setSelectedChip(servicos.indexOf(servico))
        }
        
        if (empresas.isNotEmpty()) {
            empresas.forEach {
                veppo_times_empresa_chip.addChip(it.tlc())
            }
            veppo_times_empresa_chip.setSelectedChip(empresas.indexOf(empresa))
        }
    }

    private fun initListeners() {
        veppo_times_servico_chip.setChipListener(object : ChipListener {
            // Tapping the selected chip deselects it; selecting it again here keeps one chip
            // always active and reapplies the same filter.
            override fun chipDeselected(i: Int) {
                servico = servicos[i]
                veppo_times_servico_chip.setSelectedChip(i)
                
                filterHorarios(servico, empresa)
            }

            override fun chipSelected(i: Int) {
                servico = servicos[i]
                
                filterHorarios(servico, empresa)
            }

        })
        
        veppo_times_empresa_chip.setChipListener(object : ChipListener {
            override fun chipDeselected(i: Int) {
                empresa = empresas[i]
                veppo_times_empresa_chip.setSelectedChip(i)

                filterHorarios(servico, empresa)
            }

            override fun chipSelected(i: Int) {
                empresa = empresas[i]

                filterHorarios(servico, empresa)
            }
        })
        
        veppo_times_btn_filter_toggle.setOnClickListener {
            // The tag switches between "^" (filter shown) and "v" (hidden), and the arrow icon is
            // changed to match. The tag must already hold a String, or the cast throws.
            if (it.tag as String == "^") {
                veppo_times_btn_filter_toggle.tag = "v"
                veppo_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                veppo_times_horario_container.hide()
            } else {
                veppo_times_btn_filter_toggle.tag = "^"
                veppo_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                veppo_times_horario_container.show()
            }
        }
    }
    
    fun filterHorarios(servico: String, empresa: String) {
        // The title is reset before the early returns, so with no schedules it keeps the
        // placeholder text.
        veppo_times_horario_title.text = R.string.info_horarios.asString()
        
        try {
            // If the schedules are null or empty, the method returns with filtered untouched. If
            // reading them throws, the exception is recorded and it also returns.
            if (presenter.horarios.isNullOrEmpty()) return
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return 
        }
        
        filtered.clear()

        filtered.addAll(
            presenter.filterHorarios(
                servico,
                empresa
            )
        )

        // The count is taken before ads are inserted, so it counts only schedules.
        veppo_times_horario_title.text = "${filtered.size} Horários"

        // When nothing matches, the adapter is notified of the now empty list, and ad insertion
        // and scrolling are skipped.
        if (filtered.isEmpty()) {
            adapter.notifyDataSetChanged()

            return
        }
        
        // filtered now points to the list returned by insertAds, with ads mixed in; the share
        // action later filters them out again.
        filtered = presenter.insertAds(this, filtered, R.string.ad_veppo_banner.asString())
        
        // One searchForNearHour result is used both to update the adapter and as the scroll
        // position, so the two stay in step.
        val nearHorrary = searchForNearHour()
        
        adapter.updateFilters(nearHorrary)

        veppo_times_horario_list.smoothScrollTo(nearHorrary)
    }

    override fun findListener(h: Schedule) {
        // The chosen schedule's fields are copied into foundData before the base class handles the
        // find.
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

    override fun startLocationService(h: Schedule) {
        // sharedData is updated before the dialog, so these values stay set even if the user
        // answers "Não".
        app.internal.sharedData.apply {
            direction = "${presenter.origem.text.tuc()} > ${presenter.destino.text.tuc()}"
            days = h.day
            hour = h.hour
            id = h.id
        }

        alert {
            title = "EXPERIMENTAL!!!"
            message =
                "As seguintes informações estão corretas?<br><br>Sentido: <strong>${presenter.origem.text.tuc()} > ${presenter.destino.text.tuc()}</strong><br>Dias: <strong>${h.day}</strong><br>Hora: <strong>${h.hour}</strong><br>".asHtml()
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                // LocationService is started with this custom action string.
                val serviceIntent = Intent(this@VeppoTimesActivity, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.start"
                }

                this@VeppoTimesActivity.startService(serviceIntent)

                toastyShow("s", "OK, você está compartilhando a linha.\nOlhe na barra de notificações.")

                app.internal.isSharing = true                
                // The share is recorded under the schedule id taken from sharedData above.
                app.internal.shares[app.internal.sharedData.id] = true
                
                // This is the same map that saving a shortcut builds, plus "sharedData", which
                // lets initDefaults restore the hour and id on a later start.
                filter = mutableMapOf(
                    "tipo" to (presenter.tipo?.let { json.encodeToString(it) } ?: ""),
                    "cidade" to (presenter.cidade?.let { json.encodeToString(it) } ?: ""),
                    "sentido" to (presenter.sentido?.let { json.encodeToString(it) } ?: ""),
                    "empresa" to (presenter.empresa?.let { json.encodeToString(it) } ?: ""),
                    "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
                    "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
                    "data" to presenter.data,
                    "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
                )
                
                // The filter map is stored as JSON in app.internal.search, which initDefaults
                // reads back on the next onCreate.
                app.internal.search = Shortcut("", app.currentCompany.name, filter?.let { json.encodeToString(it) } ?: "")

                // The cancel button is shown and bounces in over 500 ms.
                findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
                
                ViewAnimator
                    .animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
                    .bounceIn()
                    .interpolator(BounceInterpolator())
                    .duration(500)
                    .start()

                // The list is rebuilt with the current chips after sharing starts.
                filterHorarios(servico, empresa)
            }
        }.show()
    }

    override fun reloadList() {
        // The current chip selections are passed here.
        filterHorarios(servico, empresa)
    }
}
