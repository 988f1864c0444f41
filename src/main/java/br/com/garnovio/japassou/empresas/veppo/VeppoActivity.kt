/*
 * Runs a step-by-step schedule search through a row of collapsible panels. The user picks a search
 * type, then either a direction and a city, a company, or an origin and a destination, and for the
 * city and origin paths a date. Each setupX method stores the choice in the shared
 * HorariosPresenter, retitles its panel and starts a presenter request kept in job. The presenter
 * then calls the matching updateX override, which opens the next panel with an adapter whose click
 * calls the next setupX. onBackPressed and the panel title listeners walk this chain backwards,
 * and every list adapter receives the decoded filtro.
 */
package br.com.garnovio.japassou.empresas.veppo

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.CidadesAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.EmpresasAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.SentidosAdapter
import br.com.garnovio.japassou.empresas.veppo.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.veppo.models.Site
import br.com.garnovio.japassou.empresas.veppo.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import kotlinx.android.synthetic.main.activity_veppo.*
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class VeppoActivity : CompanyBaseActivity() {

    /**
     * Replaced in onCreate by the presenter held by the current company, so the initial instance
     * only keeps the field non-null until then.
     */
    private var presenter = HorariosPresenter()

    /**
     * Letter filter for the city list: "#" keeps names starting with a digit, "*" keeps all, and
     * any other value keeps names whose tlc form starts with the tlc form of the letter.
     */
    var filterCidade = "A"
    var filterState = "RS"

    /**
     * Letter filters for the origin and destination lists, with the same "#", "*" and prefix rules
     * as filterCidade; filterOrigem goes back to "A" when the user backs out of the destination
     * panel.
     */
    var filterOrigem = "A"
    var filterDestino = "A"

    var filterOrigemState = "RS"
    var filterDestinoState = "RS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_veppo)

        setupToolbar(app.currentCompany)

        // The cast throws ClassCastException if the company's presenter is not a
        // HorariosPresenter.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter

        // Must run before any retrieve call, because the presenter answers through this activity's
        // updateX overrides.
        presenter.attachActivity(this)

        // "{}" leaves filtro as it is, an empty string clears it, and any other value is decoded
        // from JSON with the shared json instance.
        if (intent.getStringExtra("filter") != "{}") {
            val s = intent.getStringExtra("filter")!!
            filtro = if (s == "") null else json.decodeFromString(s)
        }

        // Title listeners are wired before setupTipos starts the first request.
        initViews()
        initMessages(tlc(app.currentCompany.name))

        setupTipos()
    }

    override fun onResume() {
        super.onResume()

        // Ads are set up once per visible session; alreadyResumed is set to false before each
        // child activity starts, so they are set up again on return.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(main_adview)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)

        // Hides the progress that setupHorarios, setupPaginas or setupHorariosBB showed before the
        // child activity was launched.
        filterProgressHide()

        // 10005: company page; 10000 and 10006: schedules opened from the date panel
        when (requestCode) {
            10005 -> {
                app.internal.fromShortcut = false
                filtro = null

                // Returns to the company list so another company can be picked.
                veppo_panel_empresa.back()
            }
            10000, 10006 -> {
                app.internal.fromShortcut = false
                filtro = null

                veppo_panel_data.back()
            }
            else -> {
                // Any other request code reloads the search types from the start.
                setupTipos()
            }
        }
    }

    /**
     * Handles back from the deepest state outward: an in-flight request is cancelled first, then a
     * filtered date panel is reset, then the last open panel closes and the panel before it is
     * reopened and, where needed, reloaded.
     */
    override fun onBackPressed() {
        if (main_progress.isShown) {
            progressHide()
            job.cancel()
        } else if (veppo_panel_data.isFiltered) {
            veppo_panel_data.back()
        } else if (veppo_panel_data.isOpened) {
            veppo_panel_data.close()

            // Type "0" reached the date panel through the city list and type "2" through the
            // destination list, so the matching list is rebuilt; any other type only closes the
            // date panel.
            if (presenter.tipo.value == "0") {
                veppo_panel_cidade.back()

                setupCidades(presenter.sentido)
            } else if (presenter.tipo.value == "2") {
                veppo_panel_destino.back()

                setupDestinos(presenter.origem)
            }
        } else if (veppo_panel_cidade.isOpened) {
            veppo_panel_cidade.close()

            veppo_panel_sentido.back()
        } else if (veppo_panel_sentido.isOpened) {
            veppo_panel_sentido.close()

            veppo_panel_tipo.back()
        } else if (veppo_panel_destino.isOpened) {
            veppo_panel_destino.close()

            // The origin list is rebuilt with the default letter "A" rather than the last letter
            // picked.
            filterOrigem = "A"
            filterOrigemState = "RS"

            veppo_panel_origem.back()

            setupOrigens(presenter.tipo)
        } else if (veppo_panel_origem.isOpened) {
            veppo_panel_origem.close()

            veppo_panel_tipo.back()
        } else if (veppo_panel_empresa.isOpened) {
            veppo_panel_empresa.close()

            veppo_panel_tipo.back()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_cache -> {
                // Deletes every cache entry whose key starts with the company nameF and "_" on a
                // background thread, then on the UI thread simulates a click on the type title,
                // which resets the whole search and reloads the types.
                progressShow("Aguarde, limpando cache.")

                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.nameF}_")

                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")

                        veppo_panel_tipo.performTitleClick()
                    }
                }

                // Returns the superclass result rather than true, even though the item was handled
                // here.
                super.onOptionsItemSelected(item)
            }
            R.id.menu_action_www -> {
                startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)

                super.onOptionsItemSelected(item)
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns false.
                false
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the presenter stops calling back into this activity.
        presenter.detachView()

        super.onDestroy()
    }

    private fun initViews() {
        // Clicking the type title restarts the search: filtro is dropped so the lists are no
        // longer narrowed by the incoming filter, and every later panel is closed.
        veppo_panel_tipo.onTitleClickListener(View.OnClickListener {
            filtro = null

            veppo_panel_data.close()
            veppo_panel_sentido.close()
            veppo_panel_cidade.close()
            veppo_panel_destino.close()
            veppo_panel_origem.close()
            veppo_panel_empresa.close()

            veppo_panel_tipo.back()

            setupTipos()
        })

        veppo_panel_sentido.onTitleClickListener(View.OnClickListener {
            veppo_panel_data.close()
            veppo_panel_cidade.close()
            veppo_panel_destino.close()
            veppo_panel_origem.close()
            veppo_panel_empresa.close()

            veppo_panel_sentido.back()
        })

        // Reloads the city list for the direction already held by the presenter.
        veppo_panel_cidade.onTitleClickListener(View.OnClickListener {
            veppo_panel_data.close()
            veppo_panel_cidade.back()

            setupCidades(presenter.sentido)
        })

        // Closes the panels after the origin step and reloads the origin list for the current
        // type.
        veppo_panel_origem.onTitleClickListener(View.OnClickListener {
            veppo_panel_data.close()
            veppo_panel_sentido.close()
            veppo_panel_destino.close()

            veppo_panel_origem.back()

            setupOrigens(presenter.tipo)
        })

        veppo_panel_destino.onTitleClickListener(View.OnClickListener {
            veppo_panel_data.close()
            veppo_panel_destino.back()

            setupDestinos(presenter.origem)
        })

        veppo_panel_data.onTitleClickListener(View.OnClickListener {
            veppo_panel_data.close()
        })
    }

    private fun setupTipos() {
        progressShow()

        // Kept in job so onBackPressed can cancel it while the progress is shown.
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {
        // An empty list ends the flow here with a notice that appends the presenter's message.
        if (presenter.tipos.isEmpty()) {
            filterProgressHide("VeppoActivity.updateTipos.isEmpty")

            toastyShow("n", "<strong>sem tipos de pesquisa disponíveis no momento.</strong>$message")
            return
        }

        // Type value "0" leads to direction then city, "1" to the company list, and "2" to origin
        // then destination; any other value is ignored.
        veppo_panel_tipo.listAdapter(
            adapter = TiposAdapter(presenter.tipos) { t ->
                when {
                    t.value == "0" -> setupSentidos(t)
                    t.value == "1" -> setupEmpresas(t)
                    t.value == "2" -> setupOrigens(t)
                    else -> {
                    }
                }
            }, filter = filtro
        )

        filterProgressHide("VeppoActivity.updateTipos")
    }

    private fun setupSentidos(type: Base) {
        filterProgressShow()

        presenter.tipo = type

        // The panel title shows the chosen type's text.
        veppo_panel_tipo.update(presenter.tipo.text)

        job = presenter.retrieveSentidos()
    }

    override fun updateSentidos(message: String) {
        if (presenter.sentidos.isEmpty()) {
            filterProgressHide()

            // With no directions the user is sent back to the type panel.
            veppo_panel_tipo.back()

            toastyShow("n", "<strong>sem sentidos disponíveis no momento.</strong>$message")
            return
        }

        veppo_panel_sentido.open()

        veppo_panel_sentido.listAdapter(
            adapter = SentidosAdapter(presenter.sentidos) { s -> setupCidades(s) },
            filter = filtro
        )

        filterProgressHide()
    }

    private fun setupCidades(direction: Base) {
        filterProgressShow()

        presenter.sentido = direction

        veppo_panel_sentido.update(presenter.sentido.text)

        job = presenter.retrieveCidades()
    }

    override fun updateCidades(message: String) {
        if (presenter.cidades.isEmpty()) {
            filterProgressHide()

            veppo_panel_sentido.back()

            toastyShow("n", "<strong>sem cidades disponíveis no momento.</strong>$message")
            return
        }

        veppo_panel_cidade.open()
        // A letter click stores the letter and rebuilds the list from the cities already loaded,
        // without a new request.
        veppo_panel_cidade.setLettersAdapter(adapter = AlphabetAdapter(presenter.letters) { l ->
            filterCidade = l

            updateCidades()
        })
        veppo_panel_cidade.lettersSmoothScrollTo(filterCidade)

        // Keeps only cities whose direction equals the chosen sentido value, then applies the
        // letter rule; for example "*" keeps every city of that direction and "#" keeps those
        // whose tlc name starts with 0 to 9.
        veppo_panel_cidade.listAdapter(
            adapter = CidadesAdapter(
                list = presenter.cidades.asSequence().filter { it.direction == presenter.sentido.value }
                    .filter {
                        when (filterCidade) {
                            "#" -> (tlc(it.text)[0] in '0'..'9')
                            "*" -> true
                            else -> tlc(it.text).startsWith(tlc(filterCidade))
                        }
                    }.toMutableList()
            ) { d -> setupDias(d) }, filter = filtro
        )

        filterProgressHide()
    }

    /**
     * Shared by the city path (type "0") and the destination path: the choice is stored as cidade
     * or destino, and the date panel is opened with the presenter as its date listener, which
     * later leads to updateDias.
     */
    private fun setupDias(city: City) {
        if (presenter.tipo.value == "0") {
            presenter.cidade = city

            veppo_panel_cidade.update(presenter.cidade.text)
        } else {
            presenter.destino = city

            veppo_panel_destino.update(presenter.destino.text)
        }

        veppo_panel_data.open()
        veppo_panel_data.onDateChangeListener(presenter)
    }

    /**
     * Type "0" loads schedules in this app; any other type opens a search page built from origin,
     * destination and date.
     */
    override fun updateDias(message: String) {
        if (presenter.tipo.value == "0") {
            setupHorarios()
        } else {
            setupHorariosBB()
        }
    }

    private fun setupHorarios() {
        filterProgressShow("Aguarde,<br>obtendo os horários.")

        // Shows the chosen date in its formatted form on the date panel's title.
        veppo_panel_data.update(presenter.dataF)

        // The schedule request runs inside the retrieveShare callback.
        retrieveShare(app.currentCompany.name, "SEM") {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "VeppoActivity.updateHorarios.isEmpty")

            veppo_panel_data.back()

            toastyShow("n", "<strong>sem horários para esta data no momento.</strong>$message")
            return
        }

        // Request code 10000 makes onActivityResult clear filtro and return to the date panel.
        alreadyResumed = false

        startActivityForResult<VeppoTimesActivity>(10000)
    }

    private fun setupEmpresas(type: Base) {
        filterProgressShow()

        presenter.tipo = type

        veppo_panel_tipo.update(presenter.tipo.text)

        job = presenter.retrieveEmpresas()
    }

    override fun updateEmpresas(message: String) {
        if (presenter.empresas.isEmpty()) {
            filterProgressHide()

            // With no companies the user is sent back to the type panel.
            veppo_panel_tipo.back()

            toastyShow("n", "<strong>sem empresas disponíveis no momento.</strong>$message")
            return
        }

        veppo_panel_empresa.open()

        veppo_panel_empresa.listAdapter(
            adapter = EmpresasAdapter(presenter.empresas) { e -> setupPaginas(e) },
            filter = filtro
        )

        filterProgressHide()
    }

    private fun setupPaginas(base: Base) {
        filterProgressShow("Aguarde,<br>abrindo página.")

        // The presenter stores the chosen company before the child activity starts.
        presenter.empresa = base

        veppo_panel_empresa.update(presenter.empresa.text)

        alreadyResumed = false

        // Request code 10005 makes onActivityResult return to the company list.
        startActivityForResult<VeppoInterActivity>(10005)
    }

    private fun setupOrigens(type: Base) {
        filterProgressShow()

        presenter.tipo = type

        veppo_panel_tipo.update(presenter.tipo.text)

        // Same steps as setupSentidos and setupEmpresas, but the request loads origin cities.
        job = presenter.retrieveOrigens()
    }

    override fun updateOrigens(message: String) {
        if (presenter.origens.isEmpty()) {
            filterProgressHide()

            veppo_panel_tipo.back()

            toastyShow("n", "<strong>sem origens disponíveis no momento.</strong>$message")
            return
        }

        veppo_panel_origem.open()
        veppo_panel_origem.setLettersAdapter(adapter = AlphabetAdapter(presenter.letters) { l ->
            filterOrigem = l

            updateOrigens()
        })
        veppo_panel_origem.lettersSmoothScrollTo(filterOrigem)

        veppo_panel_origem.listAdapter(
            adapter = OrigensAdapter(list = presenter.origens.asSequence().filter {
                when (filterOrigem) {
                    "#" -> (tlc(it.text)[0] in '0'..'9')
                    "*" -> true
                    else -> tlc(it.text).startsWith(tlc(filterOrigem))
                }
            }.toMutableList()) { o -> setupDestinos(o) }, filter = filtro
        )

        filterProgressHide()
    }

    private fun setupDestinos(city: City) {
        filterProgressShow()

        // The chosen origin is kept on the presenter for the destination request and for the
        // search page built later.
        presenter.origem = city

        veppo_panel_origem.update(presenter.origem.text)

        job = presenter.retrieveDestinos()
    }

    override fun updateDestinos(message: String) {
        if (presenter.destinos.isEmpty()) {
            filterProgressHide()

            // With no destinations the user is sent back to the origin panel.
            veppo_panel_origem.back()

            toastyShow("n", "<strong>sem destinos disponíveis no momento.</strong>$message")
            return
        }

        veppo_panel_destino.open()
        veppo_panel_destino.setLettersAdapter(adapter = AlphabetAdapter(presenter.letters) { l ->
            filterDestino = l

            updateDestinos()
        })
        veppo_panel_destino.lettersSmoothScrollTo(filterDestino)

        veppo_panel_destino.listAdapter(
            adapter = DestinosAdapter(list = presenter.destinos.asSequence().filter {
                // Same letter rules as the origin list, driven by filterDestino.
                when (filterDestino) {
                    "#" -> (tlc(it.text)[0] in '0'..'9')
                    "*" -> true
                    else -> tlc(it.text).startsWith(tlc(filterDestino))
                }
            }.toMutableList()) { d -> setupDias(d) }, filter = filtro
        )

        filterProgressHide()
    }

    private fun setupDataBB(city: City) {
        presenter.destino = city

        veppo_panel_destino.update(presenter.destino.text)

        veppo_panel_data.open()
        veppo_panel_data.onDateChangeListener(presenter)
    }

    /**
     * Reuses presenter.empresa to carry a page title and address to VeppoInterActivity instead of
     * a company choice.
     */
    private fun setupHorariosBB() {
        val site = Site()

        filterProgressShow("Aguarde,<br>abrindo página.")

        veppo_panel_data.update(presenter.dataF)

        presenter.empresa.text = "BUSCA ÔNIBUS"
        // site.url.buscabus is formatted with origin value, destination value and raw data in that
        // order, so the format string must take three arguments in that order.
        presenter.empresa.value = String.format(
            site.url.buscabus,
            presenter.origem.value,
            presenter.destino.value,
            presenter.data
        )

        alreadyResumed = false

        // Request code 10006 makes onActivityResult clear filtro and return to the date panel.
        startActivityForResult<VeppoInterActivity>(10006)
    }
}
