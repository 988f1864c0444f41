/*
 * Runs a step-by-step schedule search for one company. The user picks a search type, then a day,
 * then either a route and a service or a street, then a line, and the schedules finally open in
 * TranscalTimesActivity. Each setup method stores the choice on the shared HorariosPresenter and
 * keeps the retrieval job it starts. The presenter answers through the matching update method,
 * which fills the next FilterPanelView, or reopens the previous one with a notice when the result
 * is empty. The filtro map comes from the launching intent or is built for today, is handed to
 * each panel's listAdapter, and loses keys as the first steps pass. Back presses and title clicks
 * walk the panels in reverse order.
 */
package br.com.garnovio.japassou.empresas.transcal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.transcal.adapters.DaysAdapter
import br.com.garnovio.japassou.empresas.transcal.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.transcal.adapters.RuasAdapter
import br.com.garnovio.japassou.empresas.transcal.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.transcal.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.transcal.adapters.TrajetosAdapter
import br.com.garnovio.japassou.empresas.transcal.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import khronos.Dates

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TranscalActivity : CompanyBaseActivity() {

    /**
     * Letter that narrows the street list in updateRuas, where "*" keeps every street. If the
     * letter is not in presenter.letters, updateRuas replaces it with the first available letter.
     */
    var filterLinha: String = "A"

    /**
     * Only a placeholder until onCreate, which swaps in the presenter held by the current company
     * so the choices live on that shared object.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    @ExperimentalStdlibApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transcal)
        setupToolbar(app.currentCompany)
        // The factory is handed to the company and the presenter is then read back through pres()
        // and cast, so this activity and the company work on the same HorariosPresenter instance.
        app.currentCompany.createPresenter { HorariosPresenter() }
        this.presenter = app.currentCompany.pres() as HorariosPresenter
        this.presenter.attachActivity(this)

        // Three cases for the "filter" extra: "{}" leaves filtro untouched, an empty string clears
        // it, and any other value is decoded as the JSON filter map.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = if (intent.getStringExtra("filter")!! == "") {
                null
            }
            else {
                json.decodeFromString(intent.getStringExtra("filter")!!)
            }
        }
        // Without a filter, default to searching by service for today
        if (filtro.isNullOrEmpty()) {
            // Type value "1" is the one updateDias and onBackPressed send down the route and
            // service path, so a default launch searches by route.
            val b = Base("1", "POR SERVIÇO")
            // The day text is a date, a space and the weekday, which setupTrajetos and setupRuas
            // later split on spaces to show the date with the weekday in small type.
            val d = Day(value = Dates.today.asString("yyyy-MM-dd"), text = Dates.today.asString("dd/MM/yyyy EEEE"))
            filtro = mutableMapOf(
                "tipo" to json.encodeToString(b),
                "dia" to json.encodeToString(d)
            )
            app.internal.fromShortcut = true
        }

        // Title listeners are wired before setupTipos starts the first retrieval, so the panels
        // respond as soon as the type list shows.
        initViews()
        this.initMessages(app.currentCompany.name.tlc())
        this.setupTipos()
    }

    override fun onResume() {
        super.onResume()

        // Ads are set up only once per visit. updateHorarios resets the flag before opening the
        // times screen, so returning from it sets them up again.
        if (!alreadyResumed) {
            alreadyResumed = true
            val ad = findViewById<AdView>(R.id.main_adview)
            this.setupAds(ad)
        }
    }

    @ExperimentalSerializationApi
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.filterProgressHide()
        when (requestCode) {
            // 10000 is the request code updateHorarios uses for the times screen. On return the
            // shortcut flag and filter are cleared and the line panel reopens for another choice.
            // Any other result reloads the types from scratch.
            10000               -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.transcal_panel_linha).back()
            }
            else                -> {
                this.setupTipos()
            }
        }
    }

    override fun onBackPressed() {
        // Branch order sets the unwind priority. A visible progress overlay is closed and its job
        // cancelled first. Next, a filtered line panel is reset. Otherwise the deepest open panel
        // closes and the step before it reopens. Several panels can be open at once, so checking
        // an earlier panel first would skip steps.
        when {
            findViewById<RelativeLayout>(R.id.main_progress).isShown -> {
                this.progressHide()
                this.job.cancel()
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).isFiltered -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_linha).back()
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).isOpened   -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
                // The step before the line panel depends on the path: the service panel for type
                // "1", otherwise the street panel, whose list is redrawn for the current letter.
                when (presenter.tipo.value) {
                    "1" -> {
                        findViewById<FilterPanelView>(R.id.transcal_panel_servico).back()
                    }
                    else               -> {
                        findViewById<FilterPanelView>(R.id.transcal_panel_rua).back()
                        updateRuas()
                    }
                }
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_rua).isOpened     -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_rua).close()
                findViewById<FilterPanelView>(R.id.transcal_panel_dia).back()
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_servico).isOpened -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_servico).close()
                findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).back()
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).isOpened -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).close()
                findViewById<FilterPanelView>(R.id.transcal_panel_dia).back()
            }
            findViewById<FilterPanelView>(R.id.transcal_panel_dia).isOpened -> {
                findViewById<FilterPanelView>(R.id.transcal_panel_dia).close()
                findViewById<FilterPanelView>(R.id.transcal_panel_tipo).back()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        val share = menu.findItem(R.id.menu_action_ticket)
        // This company's menu hides the ticket action that the shared menu resource includes.
        share.isVisible = false
        return true
    }

    @ExperimentalSerializationApi
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache   -> {
                this.progressShow(message = "Aguarde, limpando cache.")
                // Cache entries are removed on a background thread by the "<company name>_" key
                // prefix, and the UI is updated back on the main thread.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        this@TranscalActivity.progressHide()
                        this@TranscalActivity.toastyShow(type = "s", message = "Cache limpo.")
                        // Without a filter, a default is rebuilt with type value "2", which
                        // updateDias routes to the street path, and with the day stored as a Base
                        // rather than a Day.
                        if (this@TranscalActivity.filtro.isNullOrEmpty()) {
                            val b = Base("2", "SERVIÇO")
                            val d = Base(
                                Dates.today.asString("yyyy-MM-dd"),
                                Dates.today.asString("dd/MM/yyyy EEEE")
                            )
                            this@TranscalActivity.filtro = mutableMapOf(
                                "tipo" to json.encodeToString(b),
                                "dia" to json.encodeToString(d)
                            )
                            app.internal.fromShortcut = true
                        }
                        // Clicking the type title runs the same reset as in initViews: later
                        // panels close, the filter is dropped and the types are fetched again.
                        findViewById<FilterPanelView>(R.id.transcal_panel_tipo).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                val popup = PopupMenu(this, findViewById(R.id.menu_action_contact))
                popup.menuInflater.inflate(R.menu.transcal_contact_menu, popup.menu)
                // Only the WhatsApp and e-mail items start a screen. Any other item starts
                // nothing, and the listener always reports the click as handled.
                popup.setOnMenuItemClickListener {
                    var intent: Intent? = null
                    when (it.itemId) {
                        R.id.transcal_action_whatsapp -> {
                            intent = Intent(this, TranscalWhatsappActivity::class.java)
                        }
                        R.id.transcal_action_email    -> {
                            intent = Intent(this, TranscalContactActivity::class.java)
                        }
                    }
                    intent?.let { startActivity(it) }
                    true
                }
                popup.show()
            }
            R.id.menu_action_www -> {
                this.startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            }
        }
        // Every item also reaches the base class, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    @ExperimentalSerializationApi
    override fun onDestroy() {
        // The presenter is detached before the activity is torn down, so later callbacks are not
        // delivered to a destroyed view.
        this@TranscalActivity.presenter.detachView()
        super.onDestroy()
    }

    @ExperimentalSerializationApi
    private fun initViews() {
        // Each title click closes the panels that follow its step and reopens its own panel with
        // back(). The type title also drops the filter and fetches types again.
        findViewById<FilterPanelView>(R.id.transcal_panel_tipo).onTitleClickListener(View.OnClickListener {
            app.internal.fromShortcut = false
            filtro = null
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_servico).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_dia).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_rua).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_tipo).back()
            this.setupTipos()
        })
        // The day title closes the panels of both the route path and the street path, because
        // either can follow a day.
        findViewById<FilterPanelView>(R.id.transcal_panel_dia).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_servico).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_rua).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_dia).back()
        })
        findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_servico).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).back()
        })
        findViewById<FilterPanelView>(R.id.transcal_panel_servico).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_servico).back()
        })
        findViewById<FilterPanelView>(R.id.transcal_panel_rua).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.transcal_panel_rua).back()
            // Reopening the street panel also redraws its list for the current letter.
            this.updateRuas()
        })
        findViewById<FilterPanelView>(R.id.transcal_panel_linha).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).back()
        })
    }

    private fun setupTipos () {
        // The full-screen progress is used here, unlike the later steps. The kept job lets
        // onBackPressed cancel the retrieval.
        progressShow()
        this.job = this.presenter.retrieveTipos()
    }

    @ExperimentalSerializationApi
    override fun updateTipos(message: String) {
        // Called by the presenter when the types arrive. An empty list leaves every panel as it is
        // and only shows the notice with the presenter's message.
        if (this@TranscalActivity.presenter.tipos.isEmpty()) {
            filterProgressHide()
            toastyShow(
                type = "n",
                message = "<strong>sem tipos de pesquisa disponíveis no momento.</strong>$message"
            )
            return
        }
        findViewById<FilterPanelView>(R.id.transcal_panel_tipo).listAdapter(
            TiposAdapter(presenter.tipos) {
                this@TranscalActivity.setupDias(it)
            },
            filtro
        )

        // A map of size 2 still holds both "tipo" and "dia" from the first pass. Dropping "tipo"
        // leaves {"dia"}, which updateDias then sees as size 1 and empties, so the filter only
        // applies once.
        if (filtro?.size == 2)
            filtro = filtro!! - "tipo"

        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupDias(type: Base) {
        filterProgressShow()
        // The chosen type decides later routing in updateDias, onBackPressed and updateLinhas, so
        // it is stored on the presenter before the days are requested.
        presenter.tipo = type
        findViewById<FilterPanelView>(R.id.transcal_panel_tipo).update(presenter.tipo.text)
        this@TranscalActivity.job = presenter.retrieveDias()
    }

    @ExperimentalSerializationApi
    override fun updateDias(message: String) {
        if (this@TranscalActivity.presenter.dias.isEmpty()) {
            filterProgressHide()
            // With no days the type panel reopens, so another type can be chosen.
            findViewById<FilterPanelView>(R.id.transcal_panel_tipo).back()
            toastyShow(
                type = "n",
                message = "<strong>sem dias disponíveis no momento.</strong>$message"
            )
            return
        }
        findViewById<FilterPanelView>(R.id.transcal_panel_dia).open()
        findViewById<FilterPanelView>(R.id.transcal_panel_dia).listAdapter(
            DaysAdapter(presenter.dias) {
                // Type value "1" leads to routes and services, and any other value leads to
                // streets.
                when (presenter.tipo.value) {
                    "1" -> {
                        setupTrajetos(it)
                    }
                    else               -> {
                        setupRuas(it)
                    }
                }
            },
            filtro
        )

        if (filtro?.size == 1) {
            filtro = filtro!! - "dia"
            // Once the last filter key is used, the launch no longer counts as coming from a
            // shortcut.
            app.internal.fromShortcut = false
        }

        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupTrajetos(type: Day) {
        filterProgressShow()
        presenter.dia = type
        // The day text is split on spaces, e.g. "dd/MM/yyyy weekday" becomes the date followed by
        // "<small>weekday</small>".
        val t = presenter.dia.text.split(" ")
        findViewById<FilterPanelView>(R.id.transcal_panel_dia).update("${t[0]} <small>${t[1]}</small>")
        this@TranscalActivity.job = presenter.retrieveTrajetos()
    }

    @ExperimentalSerializationApi
    override fun updateTrajetos(message: String) {
        if (this@TranscalActivity.presenter.trajetos.isEmpty()) {
            filterProgressHide()
            // With no routes the day panel reopens, so another day can be chosen.
            findViewById<FilterPanelView>(R.id.transcal_panel_dia).back()
            toastyShow(
                type = "n",
                message = "<strong>sem trajetos disponíveis no momento.</strong>$message"
            )
            return
        }
        findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).open()
        findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).listAdapter(
            TrajetosAdapter(presenter.trajetos) {
                this@TranscalActivity.setupServicos(it)
            },
            filtro
        )
        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupServicos(type: City) {
        filterProgressShow()
        // The chosen route is stored before the services request, which is made against the
        // presenter's current choices.
        presenter.trajeto = type
        findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).update(presenter.trajeto.text)
        this@TranscalActivity.job = presenter.retrieveServicos()
    }

    @ExperimentalSerializationApi
    override fun updateServicos(message: String) {
        if (this@TranscalActivity.presenter.servicos.isEmpty()) {
            filterProgressHide()
            // With no services for the route, the route panel reopens.
            findViewById<FilterPanelView>(R.id.transcal_panel_trajeto).back()
            toastyShow(
                type = "n",
                message = "<strong>sem serviços para este trajeto disponíveis no momento.</strong>$message"
            )
            return
        }
        findViewById<FilterPanelView>(R.id.transcal_panel_servico).open()
        findViewById<FilterPanelView>(R.id.transcal_panel_servico).listAdapter(
            ServicosAdapter(presenter.servicos) {
                this@TranscalActivity.setupLinhas(it)
            },
            filtro
        )
        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupRuas(type: Day) {
        filterProgressShow()
        // The street path stores the day the same way as setupTrajetos, then requests streets
        // instead of routes.
        presenter.dia = type
        val t = presenter.dia.text.split(" ")
        findViewById<FilterPanelView>(R.id.transcal_panel_dia).update("${t[0]} <small>${t[1]}</small>")
        this@TranscalActivity.job = presenter.retrieveRuas()
    }

    @ExperimentalSerializationApi
    override fun updateRuas(message: String) {
        if (this@TranscalActivity.presenter.ruas.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.transcal_panel_dia).back()
            toastyShow(
                type = "n",
                message = "<strong>sem ruas para este tipo de pesquisa no momento.</strong>$message"
            )
            return
        }
        // Keeps the current letter while the new street set still has it. Otherwise it falls back
        // to the first letter, so the list and letter bar never show a letter that is not there.
        filterLinha =
            if (this@TranscalActivity.presenter.letters.contains(filterLinha)) filterLinha else this@TranscalActivity.presenter.letters.first()
        findViewById<FilterPanelView>(R.id.transcal_panel_rua).setLettersAdapter(
            AlphabetAdapter(presenter.letters) {
                filterLinha = it
                updateRuas()
            }
        )
        findViewById<FilterPanelView>(R.id.transcal_panel_rua).lettersSmoothScrollTo(filterLinha)
        findViewById<FilterPanelView>(R.id.transcal_panel_rua).open()
        findViewById<FilterPanelView>(R.id.transcal_panel_rua).listAdapter(
            RuasAdapter(
                // "*" shows every street, otherwise only those starting with the chosen letter
                (this@TranscalActivity.presenter.ruas.filter {
                    if (filterLinha != "*") {
                        it.value.startsWith(filterLinha)
                    }
                    else
                        true
                }).toMutableList()
            ) {
                this@TranscalActivity.setupLinhas(it)
            },
            filtro
        )
        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupLinhas(type: Any?) {
        filterProgressShow()
        when(type) {
            is Service -> {
                presenter.servico = type
                findViewById<FilterPanelView>(R.id.transcal_panel_servico).update(presenter.servico.text)
                findViewById<FilterPanelView>(R.id.transcal_panel_linha).updatePosition(4)
            }
            is Base -> {
                presenter.rua = type
                // The street text is split at "-" and its first part at ",", e.g. "A, B - C" shows
                // as "<small> B</small> A <small>(C)</small>".
                val r = presenter.rua.text.split("-")
                val e = r[0].trim().split(",")
                findViewById<FilterPanelView>(R.id.transcal_panel_rua).update("<small>${e[1]}</small> ${e[0]} <small>(${r[1].trim()})</small>")
                findViewById<FilterPanelView>(R.id.transcal_panel_linha).updatePosition(3)
            }
        }
        this@TranscalActivity.job = presenter.retrieveLinhas()
    }

    @ExperimentalSerializationApi
    override fun updateLinhas(message: String) {
        if (this@TranscalActivity.presenter.linhas.isEmpty()) {
            filterProgressHide()
            // With no lines, the route path reopens the service panel. The street path reopens the
            // street panel and redraws its filtered list.
            if (presenter.tipo.value == "1") {
                findViewById<FilterPanelView>(R.id.transcal_panel_servico).back()
                toastyShow(
                    type = "n",
                    message = "<strong>sem linhas para este serviço no momento.</strong>$message"
                )
            }
            else {
                findViewById<FilterPanelView>(R.id.transcal_panel_rua).back()
                updateRuas()
                toastyShow(
                    type = "n",
                    message = "<strong>sem linhas para esta rua no momento.</strong>$message"
                )
            }
            return
        }
        findViewById<FilterPanelView>(R.id.transcal_panel_linha).open()
        // Picking a line starts the schedule request.
        findViewById<FilterPanelView>(R.id.transcal_panel_linha).listAdapter(
            LinhasAdapter(presenter.linhas) { linha ->
                setupHorarios(linha)
            },
            filtro
        )
        filterProgressHide()
    }

    @ExperimentalSerializationApi
    private fun setupHorarios(type: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = type
        findViewById<FilterPanelView>(R.id.transcal_panel_linha).update(presenter.linha.text)
        // Share data is fetched for the company and the service text first, and the schedule
        // retrieval only starts from its callback. The line choice is shown on the panel before
        // either completes.
        this@TranscalActivity.retrieveShare(app.currentCompany.name, presenter.servico.textF,
            {
                job = this@TranscalActivity.presenter.retrieveHorarios()
            })
    }

    @ExperimentalSerializationApi
    override fun updateHorarios(message: String) {
        if (this@TranscalActivity.presenter.horarios.isEmpty()) {
            // This step used the filter progress in setupHorarios, but it is closed here with the
            // full-screen progressHide, tagged for tracing. With no schedules the line panel
            // reopens.
            progressHide(tag = "TranscalActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.transcal_panel_linha).back()
            toastyShow(
                type = "n",
                message = "<strong>sem horários para esta linha no momento.</strong>$message"
            )
            return
        }

        // The flag is cleared so onResume sets up ads again after the times screen. Request code
        // 10000 is the one onActivityResult matches to reset the filter and reopen the line panel.
        alreadyResumed = false
        val intent = Intent(this@TranscalActivity, TranscalTimesActivity::class.java)
        startActivityForResult(intent, 10000)
        progressHide(tag = "TranscalActivity.updateHorarios.isEmpty")
    }
}
