/*
 * Shows one bus line's timetable from the current company's presenter, filtered by a day type and
 * a direction picked from two chip groups. onCreate runs the setup in a fixed order: toolbar, then
 * initDefaults picks today's day code and the first sorted direction, then initViews builds the
 * adapter and chips from those values, then initListeners wires the chips. Chip changes, onResume
 * and reloadList all go through filterHorarios, which refills the filtered list, inserts ads and
 * scrolls to the nearest hour. Row callbacks copy the tapped schedule into app.internal before
 * starting location sharing or the find screen.
 */
package br.com.garnovio.japassou.empresas.vimsa

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.empresas.vimsa.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.vimsa.mvp.HorariosPresenter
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
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.isSaturday
import khronos.isSunday
import kotlinx.android.synthetic.main.activity_vimsa_times.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class VimsaTimesActivity : ScheduleBaseActivity() {
    /**
     * Replaced in onCreate by the current company's presenter cast to HorariosPresenter.
     */
    var presenter = HorariosPresenter()
    /**
     * Day code "UTE", "SAB" or "DOM"; the day chips 0, 1 and 2 stand for these codes in that
     * order.
     */
    var dias = "UTE"
    var sentido = ""
    /**
     * Shortcut filter whose values are JSON strings under the keys "linha" and, once sharing
     * starts, "sharedData".
     */
    var filter:MutableMap<String,String> = mutableMapOf()
    /**
     * Distinct directions in sorted order; direction chip indexes point straight into this list,
     * so it must be filled before initViews adds the chips.
     */
    private var sentidos = mutableListOf<String>()
    /**
     * Stays null until initViews runs, and filterHorarios dereferences it with !!, so filtering
     * must not happen earlier.
     */
    private var adapter:HorariosAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vimsa_times)

        app.setupInterstitialAd()

        // Carrega o Presenter da Empresa
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If reading the line fails, the error is recorded and the toolbar shows the company name
        // with a fixed subtitle.
        try {
            setupToolbar(app.currentCompany, presenter.linha.text.tuc(),
                    "<i>${presenter.linha.id.tuc()}</i>")
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        // Define Dados Iniciais
        initDefaults()

        // Define Elementos Visuais
        initViews()

        // Define Ouvintes
        initListeners()

    }

    override fun onResume() {
        super.onResume()
        // Filters again with the current selection each time the screen comes back.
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
                    // Saving builds a filter holding only the serialized line, which drops any
                    // sharedData entry.
                    filter = mutableMapOf("linha" to (presenter.linha?.json() ?: ""))
                    initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.text.asHtml())
            }
            R.id.schedule_action_share->{
                // Only Schedule items are sent, so any ad entries that insertAds mixed into
                // filtered are left out.
                sendAsPDF(filtered.filterIsInstance<Schedule>().toMutableList(),
                        "CON",
                        presenter.linha.text,
                        Directions.get(sentido),
                        Days.get(dias))
            }
        }
        return super.onOptionsItemSelected(item)
    }
    private fun initDefaults() {
        // A Saturday gives "SAB", a Sunday "DOM", and any other day "UTE".
        val w = Dates.today
        dias = when {
            w.isSaturday() -> "SAB"
            w.isSunday() -> "DOM"
            else -> "UTE"
        }
        // Example: the directions [CENTRO-BAIRRO, BAIRRO-CENTRO, BAIRRO-CENTRO] become
        // [BAIRRO-CENTRO, CENTRO-BAIRRO], and the first one is the default. With no schedules,
        // sentidos[0] throws, sentidos stays empty and the fallback is used.
        try {
            sentidos = presenter.horarios.map { it.direction }.distinct().sorted().toMutableList()
            sentido = sentidos[0]
        } catch (e: Exception) {
            sentido = "BAIRRO-CENTRO"
        }

        // A stored shortcut, which is written when sharing starts, brings back its filter and
        // embedded sharedData, so the hour and id carry into the new record; without one, a blank
        // SharedData supplies them.
        val shortcut = app.internal.search
        var sharedData = SharedData()
        if (shortcut != null) {
            filter = Gson().fromJson<MutableMap<String,String>>(shortcut.filter,
                    object : TypeToken<MutableMap<String,String>>() {}.type)!!
            sharedData = Gson().fromJson<SharedData>(filter["sharedData"], SharedData::class.java)
        }
        app.internal.sharedData = SharedData(
                app.currentCompany.name,
                "CON",
                sentido.tuc(),
                dias.tuc(),
                presenter.linha.value.tuc(),
                presenter.linha.text.tuc(),
                sharedData.hour,
                id = sharedData.id)
        app.internal.sharedID = sharedData.id
    }

    /**
     * Must follow initDefaults, because the chips and their selection come from sentidos, sentido
     * and dias. The first row callback does nothing.
     */
    private fun initViews() {
        // Ajusta Listas
        adapter = HorariosAdapter(filtered,
                { },
                { h -> routeListener(h) },
                { h -> shareListener(h) },
                { h -> findListener(h) },
                { h, b -> alarmListener(h, b) },
                { h -> gpsListener(h) },
                { h -> showRouteListener(h) })

        vimsa_times_horario_list.adapter = adapter


        // carrega opcoes de sentido
        for (s in sentidos)
            // Chip labels are lower-cased, but a selection reads its index back from sentidos, so
            // the chip order must match the list.
            vimsa_times_sentido_chip.addChip(s.tlc())

        // This order is the index order used by the when below and by the day chip listeners.
        vimsa_times_dias_chip.addChip("ÚTEIS")
        vimsa_times_dias_chip.addChip("SÁBADOS")
        vimsa_times_dias_chip.addChip("DOMINGOS")

        // posiciona componentes na tela
        try {
            // When the fallback direction is not among the chips, indexOf gives -1; any exception
            // from the chip view is ignored.
            vimsa_times_sentido_chip.setSelectedChip(sentidos.indexOf(sentido))
        } catch (e: Exception) {}
        vimsa_times_dias_chip.setSelectedChip(when (dias) {
            "SAB" -> 1
            "DOM" -> 2
            else -> 0
        })
    }

    private fun initListeners(){
        vimsa_times_sentido_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                sentido = sentidos[index]
                filterHorarios(dias, sentido)
            }
            // Tapping the active chip reselects it, so one direction always stays chosen.
            override fun chipDeselected(index: Int) {
                sentido = sentidos[index]
                vimsa_times_sentido_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        vimsa_times_dias_chip.setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                dias = days[index]
                filterHorarios(dias, sentido)
            }
            // Same as the direction chips: a day cannot be left unselected.
            override fun chipDeselected(index: Int) {
                dias = days[index]
                vimsa_times_dias_chip.setSelectedChip(index)
                filterHorarios(dias, sentido)
            }
        })

        // Mostra / Oculta Filtros
        vimsa_times_btn_filter_toggle.setOnClickListener{
            // The tag holds the state: "^" means the filters are visible, so a click hides them
            // and sets "v"; any other tag shows them again.
            when {
                it.tag as String == "^" -> {
                    vimsa_times_btn_filter_toggle.tag = "v"
                    vimsa_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
                    vimsa_times_horario_container.hide()
                }
                else -> {
                    vimsa_times_btn_filter_toggle.tag = "^"
                    vimsa_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
                    vimsa_times_horario_container.show()
                }
            }
        }

    }

    fun filterHorarios(dias: String, sentido: String) {
        // The title is reset first, so an early return leaves the generic text.
        vimsa_times_horario_title.text = R.string.info_horarios.asString()
        try {
            // Null or empty data, or an exception while reading it, stops the method before
            // filtered changes; exceptions are also recorded.
            if (presenter.horarios.isNullOrEmpty()) return
        }
        catch (e: Exception){
            App.invoke().crashlytics.recordException(e)
            return
        }
        filtered.clear()
        filtered.addAll(presenter.filterHorarios(dias, sentido))
        // The count is taken before ads go in, so 12 schedules show "12 Horários" even after
        // banners are added.
        vimsa_times_horario_title.text = "${filtered.size} Horários"

        // An empty result refreshes the list and skips ad insertion and scrolling.
        if (filtered.isEmpty()) { // nenhum horario encontrado.
            adapter!!.notifyDataSetChanged()
            return
        }

        // insertAds returns a list that replaces filtered, so the list used by the following steps
        // includes the ads.
        filtered = presenter.insertAds(this, filtered, R.string.ad_vimsa_banner.asString())

        // The same position is given to the adapter and used as the scroll target.
        val pos = searchForNearHour()
        adapter!!.updateFilters(pos)

        vimsa_times_horario_list.smoothScrollTo(pos)
    }

    override fun reloadList() {
        filterHorarios(dias, sentido)
    }

    override fun startLocationService(h: Schedule) {
        app.internal.sharedData.direction = h.direction
        app.internal.sharedData.days = h.day
        app.internal.sharedData.hour = h.hour
        app.internal.sharedData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""}"
        app.internal.sharedData.id = h.id

        alert() {
            title = "EXPERIMENTAL!!!"
            message = ("As seguintes informações estão corretas?<br><br>" +
                    "Sentido: <strong>${h.direction}</strong><br>" +
                    "Dias: <strong>${h.dayF}</strong><br>" +
                    "Hora: <strong>${h.hour}</strong><br>").asHtml()
            // Not cancelable, so one of the two buttons must be chosen.
            isCancelable = false
            negativeButton("Não") {
                toastyShow("i", "Tente outra vez.")
            }
            positiveButton("Sim") {
                // The start action goes to LocationService, then sharing is flagged globally and
                // for this id.
                startService(Intent(this@VimsaTimesActivity, LocationService::class.java).also {
                    it.action = "br.com.garnovio.japassou.action.start"
                })
                toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

                app.internal.isSharing = true
                app.internal.shares[app.internal.sharedData.id] = true
                // The saved shortcut holds the line and sharedData, which initDefaults reads back
                // on the next creation.
                filter = mutableMapOf(
                        "linha" to (presenter.linha?.json() ?: ""),
                        "sharedData" to (app.internal.sharedData?.json() ?: ""))
                app.internal.search = Shortcut(description = "", company = app.currentCompany.name, filter = filter?.json() ?: "")
                // attach cancel button
                main_fab_cancel.show()
                // Shows the cancel button with a 500 ms bounce-in.
                ViewAnimator.animate(main_fab_cancel)
                        .bounceIn()
                        .interpolator(BounceInterpolator())
                        .duration(500)
                        .start()

                filterHorarios(dias, sentido)
            }
        }.show()
    }

    /**
     * foundData is filled before the base handler runs, so that handler already sees this
     * schedule.
     */
    override fun findListener(h: Schedule) {
        app.internal.foundData.company = h.company
        app.internal.foundData.service = h.service
        app.internal.foundData.direction = h.direction
        app.internal.foundData.days = h.day
        app.internal.foundData.hour = h.hour
        app.internal.foundData.lineID = h.lineID
        app.internal.foundData.line = "${h.line}${if (h.abbr.isNotEmpty()) " | ${h.abbr}" else ""}"
        app.internal.foundData.id = h.id
        super.findListener(h)
    }

    /**
     * Without fine location permission, the method only asks for it and returns; the settings
     * dialog appears only when the permission callback reports shouldShowSettings.
     */
    fun gpsListener(h: Schedule) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, shouldShowSettings ->
                if (shouldShowSettings) showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.")
            }
            return
        }
        launch {
            // Trails load on the IO dispatcher, and the find screen opens only after they finish,
            // with the schedule passed as JSON under "h".
            withContext(Dispatchers.IO) { presenter.retriveTrilhas() }
            startActivity<VimsaFindActivity>("h" to (h?.json() ?: ""))
        }
    }
}
