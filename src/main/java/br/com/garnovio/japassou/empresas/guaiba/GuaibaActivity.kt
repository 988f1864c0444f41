/*
 * Drives a step-by-step timetable search for the current company: vehicle type, then origin,
 * destination, service and line, and finally the departure times. Each choice is stored on the
 * presenter, shown as its panel's title, and starts a presenter fetch whose handle goes into
 * `job`. The presenter then calls back one of the update* methods. That method either fills and
 * opens the next FilterPanelView or, if the result is empty, rolls the previous panel back and
 * shows a toast. Back presses and title clicks unwind the panels from the innermost one outward,
 * and the optional `filtro` map from the launching intent is handed to every panel's adapter.
 */
package br.com.garnovio.japassou.empresas.guaiba

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.guaiba.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.guaiba.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.guaiba.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.guaiba.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.guaiba.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.guaiba.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.views.FilterPanelView
import com.google.android.gms.ads.AdView
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class GuaibaActivity : CompanyBaseActivity() {

    /**
     * This default instance lasts only until onCreate, which replaces it with the presenter held
     * by app.currentCompany.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    // *************************************************
    // INICIALIZAÇÃO
    // *************************************************
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guaiba)

        // 1. criacao da barra de ferramentas
        setupToolbar(app.currentCompany)

        // 2. define presenter
        app.currentCompany.createPresenter { HorariosPresenter() }
        // createPresenter gets a factory, and pres() returns the company's presenter. The cast
        // assumes that presenter is a HorariosPresenter, so the same instance, with its stored
        // selections and lists, is shared through the company object.
        presenter = app.currentCompany.pres() as HorariosPresenter
        // Attaching happens before setupTipos starts the first fetch, so the update* callbacks
        // have an activity to reach.
        presenter.attachActivity(this)

        // 3. definicao do filtro
        if (intent.getStringExtra("filter") != "{}") {
            // "{}" leaves `filtro` as it already is, "" sets it to null, and any other text is
            // parsed as a JSON object of string pairs. For example, {"a":"b"} becomes mapOf("a" to
            // "b").
            val filterString = intent.getStringExtra("filter")!!
            filtro = if (filterString == "") null else json.decodeFromString<Map<String, String>?>(filterString)
        }

        // 4. o bootstrap da empresa ...
        initViews()

        // 5. apresenta mensagens ...
        initMessages(tlc(app.currentCompany.name))

        // 6. verifica os tipos de veículos que atendem a empresa e apresenta no painel
        setupTipos()
    }

    override fun onResume() {
        super.onResume()
        // The flag makes the ad view set up only once per resume cycle. updateHorarios clears it
        // before opening the times screen, so the ads are set up again after the user comes back.
        if (!alreadyResumed) {
            alreadyResumed = true
            val adView = findViewById<AdView>(R.id.main_adview)
            setupAds(adView)
        }
    }

    /**
     * The progress overlay is hidden first on every return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        filterProgressHide()
        when (requestCode) {
            // 10000 is the request code used in updateHorarios for the times screen. Coming back
            // from that screen drops the shortcut flag and the filter, then rolls the line panel
            // back so another line can be picked. Any other request code reloads the types from
            // the start.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.guaiba_panel_linha).back()
            }
            else -> setupTipos()
        }
    }

    /**
     * While a fetch is showing the overlay, back only cancels it. Otherwise the deepest active
     * panel is undone one level at a time. For example, if the destination panel is open, it
     * closes and the origin list is shown again. The activity itself closes only when no panel
     * past the type panel is open.
     */
    override fun onBackPressed() {
        // se o painel está 'animado;
        val progress = findViewById<RelativeLayout>(R.id.main_progress)
        if (progress.isShown) {
            progressHide()
            // This stops the fetch started by the latest setup* call, whose handle every setup*
            // method stores in `job`.
            job.cancel()
        } else {
            val llLinha = findViewById<FilterPanelView>(R.id.guaiba_panel_linha)
            // A filtered line panel is first reset with back() but stays open. Only a second press
            // closes it and returns to the service list.
            if (llLinha.isFiltered) {
                findViewById<FilterPanelView>(R.id.guaiba_panel_linha).back()
            } else if (llLinha.isOpened) {
                findViewById<FilterPanelView>(R.id.guaiba_panel_linha).close()
                findViewById<FilterPanelView>(R.id.guaiba_panel_servico).back()
            } else {
                val llServico = findViewById<FilterPanelView>(R.id.guaiba_panel_servico)
                if (llServico.isOpened) {
                    findViewById<FilterPanelView>(R.id.guaiba_panel_servico).close()
                    findViewById<FilterPanelView>(R.id.guaiba_panel_destino).back()
                } else {
                    val llDestino = findViewById<FilterPanelView>(R.id.guaiba_panel_destino)
                    if (llDestino.isOpened) {
                        findViewById<FilterPanelView>(R.id.guaiba_panel_destino).close()
                        findViewById<FilterPanelView>(R.id.guaiba_panel_origem).back()
                    } else {
                        val llOrigem = findViewById<FilterPanelView>(R.id.guaiba_panel_origem)
                        if (llOrigem.isOpened) {
                            findViewById<FilterPanelView>(R.id.guaiba_panel_origem).close()
                            findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).back()
                        } else {
                            super.onBackPressed()
                        }
                    }
                }
            }
        }
    }

    // *************************************************
    // TOOLBAR
    // *************************************************
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes Android display the inflated company menu.
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_www -> startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
            // This branch returns false directly, so unlike the other two items it never reaches
            // super.onOptionsItemSelected.
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                return false
            }
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // Deletion runs off the UI thread. Every cache key that starts with the company
                // name plus "_" is removed; for a company named "X", that prefix is "X_".
                doAsync {
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Simulating a click on the type title reuses its listener, which clears
                        // the filter, closes every panel and fetches the types again.
                        findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).performTitleClick()
                    }
                }
            }
        }
        // The website and cache items also fall through to here.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down, so later callbacks are not
        // delivered to a destroyed activity.
        presenter.detachView()
        super.onDestroy()
    }

    // *************************************************
    // Setup
    // *************************************************
    private fun initViews() {
        // 1. Tipo
        findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).onTitleClickListener {
            // Only the type panel clears `filtro`, so a full restart from the top is not steered
            // by the launch filter. The downstream panels are closed before this panel's own list
            // is refetched.
            filtro = null
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_servico).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_destino).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_origem).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).back()
            setupTipos()
        }

        // 2. Origem
        findViewById<FilterPanelView>(R.id.guaiba_panel_origem).onTitleClickListener {
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_servico).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_destino).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_origem).back()
        }

        // 3. Destino
        findViewById<FilterPanelView>(R.id.guaiba_panel_destino).onTitleClickListener {
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_servico).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_destino).back()
        }

        // 4. Serviços
        findViewById<FilterPanelView>(R.id.guaiba_panel_servico).onTitleClickListener {
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).close()
            findViewById<FilterPanelView>(R.id.guaiba_panel_servico).back()
        }

        // 5. Linha
        findViewById<FilterPanelView>(R.id.guaiba_panel_linha).onTitleClickListener {
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).back()
        }
    }

    // *************************************************
    // BUSCA OS TIPOS
    // *************************************************
    private fun setupTipos() {
        // The first fetch uses the full-screen progress overlay, while the later steps use the
        // filter-panel progress.
        progressShow()
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {
        // With no types the chain stops here. The message from the presenter is appended to the
        // toast text.
        if (presenter.tipos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem tipos disponíveis no momento.</strong>" + message)
            return
        }

        // Tapping a type in this list moves the search to setupOrigens, and `filtro` goes to the
        // panel together with the adapter.
        findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).listAdapter(
                TiposAdapter(presenter.tipos)
                { tipo ->
                    setupOrigens(tipo)
                },
                filtro
        )

        filterProgressHide()
    }

    // *************************************************
    // BUSCA AS ORIGENS
    // *************************************************
    private fun setupOrigens(tipo: Base) {
        // The choice is stored on the presenter and written into the panel title before the next
        // fetch starts. The same order is repeated in each setup* method below.
        filterProgressShow()
        presenter.tipo = tipo
        findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).update(presenter.tipo.text)
        job = presenter.retrieveOrigens()
    }

    override fun updateOrigens(message: String) {
        if (presenter.origens.isEmpty()) {
            filterProgressHide()
            // An empty origin list sends the user back to the type list to choose another type.
            // Each later update* method rolls back its previous panel in the same way.
            findViewById<FilterPanelView>(R.id.guaiba_panel_tipo).back()
            toastyShow("n", "<strong>sem origens para este tipo no momento.</strong>" + message)
            return
        }

        // The origin panel is opened before its adapter is set, and each later step follows the
        // same open-then-fill order.
        findViewById<FilterPanelView>(R.id.guaiba_panel_origem).open()
        findViewById<FilterPanelView>(R.id.guaiba_panel_origem).listAdapter(
                OrigensAdapter(presenter.origens)
                { origem ->
                    setupDestinos(origem)
                },
                filtro
        )
        filterProgressHide()
    }

    // *************************************************
    // BUSCA OS DESTINOS
    // *************************************************
    private fun setupDestinos(origem: City) {
        filterProgressShow()
        presenter.origem = origem
        findViewById<FilterPanelView>(R.id.guaiba_panel_origem).update(presenter.origem.text)
        job = presenter.retrieveDestinos()
    }

    override fun updateDestinos(message: String) {
        if (presenter.destinos.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.guaiba_panel_origem).back()
            toastyShow("n", "<strong>sem destinos para esta origem no momento.</strong>" + message)
            return
        }

        // Tapping a destination continues with setupServicos.
        findViewById<FilterPanelView>(R.id.guaiba_panel_destino).open()
        findViewById<FilterPanelView>(R.id.guaiba_panel_destino).listAdapter(
                DestinosAdapter(presenter.destinos)
                { destino ->
                    setupServicos(destino)
                },
                filtro
        )
        filterProgressHide()
    }

    // *************************************************
    // RETRIEVE SERVICOS
    // *************************************************
    private fun setupServicos(destino: City) {
        filterProgressShow()
        presenter.destino = destino
        findViewById<FilterPanelView>(R.id.guaiba_panel_destino).update(presenter.destino.text)
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.guaiba_panel_destino).back()
            toastyShow("n", "<strong>sem serviços disponíveis no momento.</strong>" + message)
            return
        }

        // Tapping a service continues with setupLinhas.
        findViewById<FilterPanelView>(R.id.guaiba_panel_servico).open()
        findViewById<FilterPanelView>(R.id.guaiba_panel_servico).listAdapter(
                ServicosAdapter(presenter.servicos)
                { servico ->
                    setupLinhas(servico)
                },
                filtro
        )
        filterProgressHide()
    }

    // *************************************************
    // RETRIEVE LINHAS
    // *************************************************
    private fun setupLinhas(servico: Service) {
        filterProgressShow()
        presenter.servico = servico
        findViewById<FilterPanelView>(R.id.guaiba_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.guaiba_panel_servico).back()
            toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>" + message)
            return
        }

        // Tapping a line ends the selection chain with setupHorarios.
        findViewById<FilterPanelView>(R.id.guaiba_panel_linha).open()
        findViewById<FilterPanelView>(R.id.guaiba_panel_linha).listAdapter(
                LinhasAdapter(presenter.linhas)
                { linha ->
                    setupHorarios(linha)
                },
                filtro
        )
        filterProgressHide()
    }

    // *************************************************
    // RETRIEVE Horarios
    // *************************************************
    private fun setupHorarios(linha: Line) {
        // The message passed here uses <br>, because the progress text accepts the same markup as
        // the toasts.
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = linha
        findViewById<FilterPanelView>(R.id.guaiba_panel_linha).update(presenter.linha.text)
        // The times fetch runs only inside the retrieveShare callback, which receives the company
        // name and the chosen line's service. If that callback never runs, `job` keeps the
        // previous handle.
        retrieveShare(app.currentCompany.name, presenter.linha.service) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            // This step hides the overlay with progressHide rather than filterProgressHide.
            progressHide(tag = "GuaibaActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.guaiba_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>" + message)
            return
        }

        // Clearing the flag lets onResume set up the ads again when this screen returns from the
        // times activity.
        alreadyResumed = false
        // The result comes back to onActivityResult under request code 10000.
        startActivityForResult<GuaibaTimesActivity>(10000)
        progressHide(tag = "GuaibaActivity.updateHorarios.isEmpty")
    }
}
