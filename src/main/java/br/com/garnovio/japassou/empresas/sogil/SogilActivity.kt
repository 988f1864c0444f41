/*
 * Runs a step-by-step timetable search. The user picks a type, an origin, a destination
 * (intermunicipal only), a day, a service (intermunicipal only) and a line, then a times screen
 * opens. Each setupX method stores the choice on the shared HorariosPresenter and keeps the
 * returned job. The presenter then calls the matching updateX callback. That callback either opens
 * the next FilterPanelView, whose adapter click calls the next setupX, or, when the list is empty,
 * steps back to the previous panel and shows a toast. Title clicks and back presses undo the chain
 * in reverse, and the optional filtro map is handed to every adapter.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.sogil.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.sogil.adapters.DiasAdapter
import br.com.garnovio.japassou.empresas.sogil.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.sogil.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.sogil.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.sogil.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.sogil.models.SogilType
import br.com.garnovio.japassou.empresas.sogil.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

/**
 * Acts as the view of HorariosPresenter and overrides the update callbacks that the presenter's
 * retrieve calls lead to.
 */
class SogilActivity : CompanyBaseActivity() {

    lateinit var layoutManager: FlexboxLayoutManager
    /**
     * Starts as a fresh instance so the property is never uninitialized. onCreate replaces it with
     * the company-held presenter, and every later call goes to that one.
     */
    private var presenter = HorariosPresenter()
    /**
     * Null until onCreateOptionsMenu runs. setupTipos is first called from onCreate, before the
     * menu exists, so every access uses ?.
     */
    private var menuFind: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sogil)
        setupToolbar(app.currentCompany)
        // The presenter is created through the current company and read back with pres(). If
        // pres() returns another presenter type, the cast throws ClassCastException.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        presenter.key = R.string.google_maps_direction_key.asString()
        // A "{}" extra leaves filtro untouched and an empty string sets it to null. Anything else
        // is decoded as a JSON string-to-string map, so {"linha":"x"} becomes a one-entry map. The
        // !! means every launching intent must carry a "filter" extra.
        if (intent.getStringExtra("filter") != "{}") {
            val f = intent.getStringExtra("filter")!!
                .let { if (it == "") null else json.decodeFromString<Map<String, String>?>(it) }
            filtro = f
        }
        // The panel title listeners are wired before setupTipos starts the first retrieval, so the
        // panels can already react when the types arrive.
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupTipos()
    }

    override fun onResume() {
        super.onResume()
        // Ads are set up only on the first resume. updateHorarios clears alreadyResumed before
        // opening the times screen, so ads are set up again on the resume after returning.
        if (!alreadyResumed) {
            alreadyResumed = true
            val mAdView: AdView = findViewById(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    /**
     * Request 10000 comes from updateHorarios. Result 3001 reverses the trip, 3002 restarts from
     * the day step with the current choices as a filter, and any other result returns to the line
     * list. Other request codes, such as 10004 from the car screen, restart at the type step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        when (requestCode) {
            // retorno de SogilTimesActivity
            10000 -> {
                when (resultCode) {
                    3001 -> {
                        // Swaps origin and destination through the temporary e, refreshes both
                        // panel titles, then fetches times again for the same line.
                        val e = presenter.origem
                        presenter.origem = presenter.destino
                        presenter.destino = e
                        findViewById<FilterPanelView>(R.id.sogil_panel_origem).title = presenter.origem.text
                        findViewById<FilterPanelView>(R.id.sogil_panel_destino).title = presenter.destino.text
                        app.internal.fromShortcut = true
                        // sentidoTrocado is cleared here because the swap has already been applied
                        // to origem and destino.
                        presenter.sentidoTrocado = false
                        setupHorarios(presenter.linha)
                    }
                    3002 -> {
                        // The panels after the day step are closed before the chain is replayed
                        // from setupDias.
                        findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                        findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                        findViewById<FilterPanelView>(R.id.sogil_panel_dia).close()
                        // Removes every cache key that starts with the company name plus an
                        // underscore. For a company named A, every key beginning "A_" goes, so the
                        // replayed steps do not reuse cached lists.
                        CacheManager.delStartsWith("${app.currentCompany.name}_")
                        app.internal.fromShortcut = true
                        if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                            // The filter is rebuilt from the current choices. For an
                            // intermunicipal trip with service S and line L it becomes {"servico":
                            // JSON of S, "linha": JSON of L}, and a null value becomes an empty
                            // string. The walk resumes at the day step from the destination.
                            filtro = mutableMapOf(
                                "servico" to "${presenter.servico?.let { json.encodeToString(it) } ?: ""}",
                                "linha" to "${presenter.linha?.let { json.encodeToString(it) } ?: ""}"
                            )
                            setupDias(presenter.destino)
                        } else if (presenter.tipo.value == SogilType.MUNICIPAL.value) {
                            // Municipal trips have no service step, so only the line goes into the
                            // filter, and the walk resumes from the origin, which is the city that
                            // feeds the day step here.
                            filtro = mutableMapOf("linha" to "${presenter.linha?.let { json.encodeToString(it) } ?: ""}")
                            setupDias(presenter.origem)
                        }
                    }
                    else -> {
                        app.internal.fromShortcut = false
                        // Any other result drops the filter and reopens the line list so another
                        // line can be chosen.
                        filtro = null
                        findViewById<FilterPanelView>(R.id.sogil_panel_linha).back()
                    }
                }
            }
            else -> {
                // Any other request code rebuilds the whole chain from the type list.
                setupTipos()
            }
        }
    }

    /**
     * Checks run from the deepest state outward, and only the first match acts. A visible progress
     * overlay is hidden and its job cancelled. A filtered line panel is reopened. Otherwise the
     * deepest open panel is closed and the panel before it is reopened. Intermunicipal goes line
     * to service, day, destination, origin, type; municipal goes line to day, origin, type. With
     * nothing open, the default back runs.
     */
    override fun onBackPressed() {
        when {
            findViewById<RelativeLayout>(R.id.main_progress).isShown -> {
                progressHide(tag = "SogilActivity.onBackPressed")
                job.cancel()
            }
            // A filtered line panel is reopened in place instead of closing, so one back press
            // shows the full line list again.
            findViewById<FilterPanelView>(R.id.sogil_panel_linha).isFiltered -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).back()
            }
            findViewById<FilterPanelView>(R.id.sogil_panel_linha).isOpened -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                when {
                    presenter.tipo.value == SogilType.INTERMUNICIPAL.value -> {
                        findViewById<FilterPanelView>(R.id.sogil_panel_servico).back()
                    }
                    presenter.tipo.value == SogilType.MUNICIPAL.value -> {
                        findViewById<FilterPanelView>(R.id.sogil_panel_dia).back()
                    }
                }
            }
            findViewById<FilterPanelView>(R.id.sogil_panel_servico).isOpened -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).back()
            }
            findViewById<FilterPanelView>(R.id.sogil_panel_dia).isOpened -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).close()
                when {
                    presenter.tipo.value == SogilType.INTERMUNICIPAL.value -> {
                        findViewById<FilterPanelView>(R.id.sogil_panel_destino).back()
                    }
                    presenter.tipo.value == SogilType.MUNICIPAL.value -> {
                        findViewById<FilterPanelView>(R.id.sogil_panel_origem).back()
                    }
                }
            }
            findViewById<FilterPanelView>(R.id.sogil_panel_destino).isOpened -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_destino).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_origem).back()
            }
            findViewById<FilterPanelView>(R.id.sogil_panel_origem).isOpened -> {
                findViewById<FilterPanelView>(R.id.sogil_panel_origem).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_tipo).back()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        val menuTicket = menu.findItem(R.id.menu_action_ticket)
        // The ticket action is hidden on this screen. The find action is kept so updateOrigens can
        // show it for municipal trips.
        menuTicket.isVisible = false
        menuFind = menu.findItem(R.id.menu_action_find)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // The cache is deleted off the UI thread. Only the uiThread block touches views.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Clicking the type title runs its listener, which clears the filter,
                        // closes every panel and fetches the types again.
                        findViewById<FilterPanelView>(R.id.sogil_panel_tipo).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> startActivity<SogilWhatsappActivity>()
            R.id.menu_action_www -> startWebActivity(app.currentCompany.name.tuc(),
                app.currentCompany.url)
            // Opens the vehicle-position search. The item is visible only after a municipal type
            // has been chosen.
            R.id.menu_action_find -> setupLinesWithCar()
        }
        // Returns the superclass result even for items handled above, so super still sees every
        // selection.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Detaches the presenter before the activity is torn down, so callbacks stop reaching this
        // view.
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Each title click closes every panel that comes after it and calls back() on its own panel,
     * so the user picks again from that level. The type title also clears the filter and fetches
     * the types again.
     */
    private fun initViews() {
        findViewById<FilterPanelView>(R.id.sogil_panel_tipo).onTitleClickListener(View.OnClickListener {
            filtro = null
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_destino).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_origem).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_tipo).back()
                setupTipos()
        })
        findViewById<FilterPanelView>(R.id.sogil_panel_origem).onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_destino).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_origem).back()
        })
        findViewById<FilterPanelView>(R.id.sogil_panel_destino).onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_destino).back()
        })
        findViewById<FilterPanelView>(R.id.sogil_panel_dia).onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).back()
        })
        findViewById<FilterPanelView>(R.id.sogil_panel_servico).onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).close()
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).back()
        })
        findViewById<FilterPanelView>(R.id.sogil_panel_linha).onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.sogil_panel_linha).back()
        })
    }

    private fun setupTipos() {
        // The find action depends on the chosen type, so it is hidden until updateOrigens decides
        // again.
        menuFind?.isVisible = false
        progressShow()
        // Each retrieval's job is stored so that onBackPressed can cancel it while the progress
        // overlay is showing.
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {
        // An empty type list ends the search with a toast, because there is no earlier panel to
        // return to.
        if (presenter.tipos.isEmpty()) {
            filterProgressHide("SogilActivity.updateTipos.isEmpty")
            toastyShow("n", "<strong>sem tipos disponíveis no momento.</strong>$message")
            return
        }
        // Each type row calls setupOrigens. The filter is passed along with the list.
        findViewById<FilterPanelView>(R.id.sogil_panel_tipo).listAdapter(
            TiposAdapter(presenter.tipos) { setupOrigens(it) }, filtro)
        filterProgressHide("SogilActivity.updateTipos")
    }

    private fun setupOrigens(type: Base) {
        filterProgressShow()
        // The type is stored first, because later steps choose their branch by
        // presenter.tipo.value.
        presenter.tipo = type
        findViewById<FilterPanelView>(R.id.sogil_panel_tipo).update(presenter.tipo.text)
        job = presenter.retrieveOrigens()
    }

    override fun updateOrigens(message: String) {
        if (presenter.origens.isEmpty()) {
            filterProgressHide("SogilActivity.updateOrigens.isEmpty")
            // With no origins, the type panel is reopened so that another type can be picked.
            findViewById<FilterPanelView>(R.id.sogil_panel_tipo).back()
            toastyShow("n", "<strong>sem origens para este tipo no momento.</strong>$message")
            return
        }
        // The vehicle search is offered only for municipal trips.
        menuFind?.isVisible = presenter.tipo.value == SogilType.MUNICIPAL.value
        findViewById<FilterPanelView>(R.id.sogil_panel_origem).open()
        findViewById<FilterPanelView>(R.id.sogil_panel_origem).listAdapter(
            OrigensAdapter(presenter.origens) {
                // Intermunicipal trips go on to the destination step. Every other type skips
                // straight to the day step, with the origin as the city.
                if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                    setupDestino(it)
                } else {
                    setupDias(it)
                }
            },
            filtro
        )
        filterProgressHide("SogilActivity.updateOrigens")
    }

    private fun setupDestino(source: City) {
        filterProgressShow()
        presenter.origem = source
        findViewById<FilterPanelView>(R.id.sogil_panel_origem).update(presenter.origem.text)
        job = presenter.retrieveDestinos()
    }

    override fun updateDestinos(message: String) {
        if (presenter.destinos.isEmpty()) {
            filterProgressHide("SogilActivity.updateDestinos.isEmpty")
            // With no destinations, the origin list is reopened.
            findViewById<FilterPanelView>(R.id.sogil_panel_origem).back()
            toastyShow("n", "<strong>sem destinos para esta origem no momento.</strong>$message")
            return
        }
        findViewById<FilterPanelView>(R.id.sogil_panel_destino).open()
        findViewById<FilterPanelView>(R.id.sogil_panel_destino).listAdapter(
            DestinosAdapter(presenter.destinos) {
                setupDias(it)
            },
            filtro
        )
        filterProgressHide("SogilActivity.updateDestinos")
    }

    /**
     * The city passed in is the destination for intermunicipal trips and the origin for municipal
     * ones. The day panel position is 3 or 2, which matches the number of panels before it in each
     * chain (type, origin, destination versus type, origin).
     */
    private fun setupDias(city: City) {
        filterProgressShow()
        if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
            presenter.destino = city
            findViewById<FilterPanelView>(R.id.sogil_panel_destino).update(presenter.destino.text)
            findViewById<FilterPanelView>(R.id.sogil_panel_dia).updatePosition(3)
        } else if (presenter.tipo.value == SogilType.MUNICIPAL.value) {
            presenter.origem = city
            findViewById<FilterPanelView>(R.id.sogil_panel_origem).update(presenter.origem.text)
            findViewById<FilterPanelView>(R.id.sogil_panel_dia).updatePosition(2)
        }
        job = presenter.retrieveDias()
    }

    override fun updateDias(message: String) {
        if (presenter.dias.isEmpty()) {
            filterProgressHide("SogilActivity.updateDias.isEmpty")
            // An empty day list reopens whichever panel supplied the city: the destination panel
            // for intermunicipal trips, the origin panel for municipal ones.
            if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                findViewById<FilterPanelView>(R.id.sogil_panel_destino).back()
            } else if (presenter.tipo.value == SogilType.MUNICIPAL.value) {
                findViewById<FilterPanelView>(R.id.sogil_panel_origem).back()
            }
            toastyShow("n", "<strong>sem dias para este trajeto no momento.</strong>$message")
            return
        }
        findViewById<FilterPanelView>(R.id.sogil_panel_dia).open()
        findViewById<FilterPanelView>(R.id.sogil_panel_dia).listAdapter(
            DiasAdapter(presenter.dias) {
                // Intermunicipal days lead to the service step. Municipal days lead straight to
                // the lines.
                if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                    setupServicos(it)
                } else {
                    setupLinhas(it)
                }
            },
            filtro
        )
        filterProgressHide("SogilActivity.updateDias")
    }

    private fun setupServicos(day: Day) {
        // When diaTrocado is set, the full progress overlay is shown instead of the filter one.
        if (presenter.diaTrocado) progressShow() else filterProgressShow()
        presenter.dia = day
        findViewById<FilterPanelView>(R.id.sogil_panel_dia).update(presenter.dia.text)
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        if (presenter.servicos.isEmpty()) {
            filterProgressHide("SogilActivity.updateServicos.isEmpty")
            // With no services, the day list is reopened.
            findViewById<FilterPanelView>(R.id.sogil_panel_dia).back()
            toastyShow("n", "<strong>sem serviços para este dia no momento.</strong>$message")
            return
        }
        findViewById<FilterPanelView>(R.id.sogil_panel_servico).open()
        findViewById<FilterPanelView>(R.id.sogil_panel_servico).listAdapter(
            ServicosAdapter(presenter.servicos) {
                    setupLinhas(it)
            },
            filtro
        )
        filterProgressHide("SogilActivity.updateServicos")
    }

    /**
     * o must be a Service for intermunicipal trips and a Day for municipal ones, or the cast
     * throws. The line panel position is 5 or 3, which matches the number of panels before it in
     * each chain. For any other type nothing is stored, but the lines are still requested.
     */
    private fun setupLinhas(o: Any) {
        filterProgressShow()
        if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
            presenter.servico = o as Service
            findViewById<FilterPanelView>(R.id.sogil_panel_servico).update(presenter.servico.text)
            findViewById<FilterPanelView>(R.id.sogil_panel_linha).updatePosition(5)
        } else if (presenter.tipo.value == SogilType.MUNICIPAL.value) {
            presenter.dia = o as Day
            findViewById<FilterPanelView>(R.id.sogil_panel_dia).update(presenter.dia.text)
            findViewById<FilterPanelView>(R.id.sogil_panel_linha).updatePosition(3)
        }
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        // The message is chosen before the empty check, and it names the step just left: the
        // service or the day.
        val t = when {
            presenter.tipo.value == SogilType.INTERMUNICIPAL.value -> {
                "<strong>sem linhas para este serviço no momento.</strong>$message"
            }
            else -> {
                "<strong>sem linhas para este dia no momento.</strong>$message"
            }
        }
        if (presenter.linhas.isEmpty()) {
            filterProgressHide("SogilActivity.updateLinhas.isEmpty")
            // With no lines, the service or day list is reopened, mirroring setupLinhas.
            if (presenter.tipo.value == SogilType.INTERMUNICIPAL.value) {
                findViewById<FilterPanelView>(R.id.sogil_panel_servico).back()
            } else if (presenter.tipo.value == SogilType.MUNICIPAL.value) {
                findViewById<FilterPanelView>(R.id.sogil_panel_dia).back()
            }
            toastyShow("w", t)
            return
        }
        findViewById<FilterPanelView>(R.id.sogil_panel_linha).open()
        findViewById<FilterPanelView>(R.id.sogil_panel_linha).listAdapter(
            LinhasAdapter(presenter.linhas) {
                    setupHorarios(it)
            },
            filtro
        )
        filterProgressHide("SogilActivity.updateLinhas")
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.sogil_panel_linha).update(presenter.linha.text)
        // diaTrocado is used up here, and fromShortcut is cleared with it.
        if (presenter.diaTrocado) {
            presenter.diaTrocado = false
            app.internal.fromShortcut = false
        }
        // The times request starts only inside the retrieveShare callback, so it always follows
        // that call for the company name and the service's textF.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            // With no times, the full overlay is hidden and the line list is reopened.
            progressHide(tag = "SogilActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.sogil_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            return
        }
        // Clearing alreadyResumed makes onResume set up the ads again when the times screen
        // returns. Request code 10000 is matched in onActivityResult.
        alreadyResumed = false
        startActivityForResult<SogilTimesActivity>(10000)
        progressHide(tag = "SogilActivity.updateHorarios")
    }

    private fun setupLinesWithCar() {
        val p = ACCESS_FINE_LOCATION
        // When the permission is missing, the method only asks for it and returns, so the user
        // must tap the action again after granting it. A permanent denial shows a dialog pointing
        // to the system settings.
        if (!hasPermission(p)) {
            requestPermission(p) { _, permanentlyDenied ->
                if (permanentlyDenied) {
                    showSettingsDialog("Olá!\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade.\n\nVá nas configurações e abilite esta permissão.")
                }
            }
            return
        }
        // When the remote findSogilBeta setting is on, a warning must be confirmed before
        // positions are requested. Otherwise they are requested at once.
        if (app.firebase.settings.findSogilBeta) {
            alert {
                title = "EXPERIMENTAL!!!"
                message = "As informações sobre o posicionamento podem estar <strong>imprecisas</strong>.<br><br>Tenha em mente que esta funcionalidade pode ser removida a qualquer momento sem aviso prévio.".asHtml()
                positiveButton("OK") {
                    filterProgressShow("Aguarde,<br>obtendo posições.")
                    presenter.retrieveCars()
                }
            }.show()
        } else {
            filterProgressShow("Aguarde,<br>obtendo posições.")
            presenter.retrieveCars()
        }
    }

    override fun updateLinesWithCar(message: String) {
        // Request code 10004 has no branch of its own in onActivityResult, so returning from this
        // screen rebuilds the chain from the type list.
        startActivityForResult<SogilEmTransitoActivity>(10004)
        progressHide()
    }
}
