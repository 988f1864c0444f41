/*
 * Drives a drill-down timetable screen: a service list, then types, then lines, and then a
 * separate times screen. Each setup method shows progress, stores the user's choice on the shared
 * HorariosPresenter and keeps the returned job; the presenter answers through the matching update
 * override. That override either fills the next panel or steps back with a toast. The optional
 * filtro map, read from the launching intent, is passed to each panel adapter and is cleared when
 * the times screen returns or the service title is tapped.
 */
package br.com.garnovio.japassou.empresas.viamao

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.viamao.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.viamao.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.viamao.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.viamao.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.android.synthetic.main.activity_viamao.*
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread
import br.com.garnovio.japassou.R

class ViamaoActivity : CompanyBaseActivity() {

    /**
     * Replaced in onCreate by the presenter the current company holds, so this first instance is
     * never attached.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viamao)
        setupToolbar(app.currentCompany)
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        // The value "{}" leaves filtro untouched, an empty string clears it to null, and any other
        // value is decoded as JSON into the filter map.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = intent.getStringExtra("filter")!!.let { if (it == "") null else json.decodeFromString(it) }
        }
        initViews()
        initMessages(tlc(app.currentCompany.name))
        setupServicos()
    }

    override fun onResume() {
        super.onResume()
        // Ads are set up only on the first resume; updateHorarios resets the flag so they load
        // again after returning from the times screen.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(main_adview)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()
        when (requestCode) {
            // 10000 is the request code used to open ViamaoTimesActivity, so coming back from it
            // clears the shortcut filter and returns the line panel to its list; any other result
            // reloads the services.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                viamao_panel_linha.back()
            }
            else -> setupServicos()
        }
    }

    override fun onBackPressed() {
        when {
            // Back first cancels a running presenter job, then closes one panel level at a time
            // (line, then type, then service) before leaving the activity.
            main_progress.isShown -> {
                progressHide()
                job.cancel()
            }
            viamao_panel_linha.isFiltered -> viamao_panel_linha.back()
            viamao_panel_linha.isOpened -> {
                viamao_panel_linha.close()
                viamao_panel_tipo.back()
            }
            viamao_panel_tipo.isOpened -> {
                viamao_panel_tipo.close()
                viamao_panel_servico.back()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Removes every cache entry keyed with the company's nameF plus an underscore;
                    // the title click then runs the service panel listener, which fetches services
                    // again.
                    CacheManager.delStartsWith(app.currentCompany.nameF + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        viamao_panel_servico.performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the call to super for this item.
                return false
            }
            R.id.menu_action_www -> startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    // user interface
    // ==============
    private fun initViews() {
        // Tapping the service title resets the whole drill-down, drops any filter and requests
        // services again.
        viamao_panel_servico.onTitleClickListener {
            filtro = null
            viamao_panel_linha.close()
            viamao_panel_tipo.close()
            viamao_panel_servico.back()
            setupServicos()
        }
        viamao_panel_tipo.onTitleClickListener {
            viamao_panel_linha.close()
            viamao_panel_tipo.back()
        }
        viamao_panel_linha.onTitleClickListener {
            viamao_panel_linha.back()
        }
    }

    // services

    private fun setupServicos() {
        progressShow()
        // The job is kept so that pressing back while progress is showing can cancel the request.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        when {
            presenter.servicos.isEmpty() -> {
                filterProgressHide()
                toastyShow("n", "<strong>sem serviços disponíveis no momento.</strong>" + message)
            }
            else -> {
                viamao_panel_servico.listAdapter(ServicosAdapter(presenter.servicos, { s ->
                    if (s.value != "municipal") {
                        filtro = mutableMapOf("tipo" to json.encodeToString(Base("1", "POR LINHA")))
                        app.internal.fromShortcut = true
                    }
                    setupTipos(s)
                }), filtro)
                filterProgressHide()
            }
        }
    }

    // services types

    private fun setupTipos(service: Service) {
        filterProgressShow()
        presenter.servico = service
        viamao_panel_servico.update(presenter.servico.text)
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {
        when {
            presenter.tipos.isEmpty() -> {
                filterProgressHide()
                viamao_panel_servico.back()
                toastyShow("n", "<strong>sem tipos disponíveis no momento.</strong>" + message)
            }
            else -> {
                viamao_panel_tipo.open()
                viamao_panel_tipo.listAdapter(TiposAdapter(presenter.tipos, { l ->
                    setupLinhas(l)
                }), filtro)
                // A filter holding only the "tipo" key was made by the service shortcut; removing
                // it after one use leaves an empty map, so a later visit to the type panel is not
                // filtered again. Example: {"tipo": …} has size 1 and becomes {}.
                if (null != filtro && 1 == filtro!!.size) {
                    filtro = filtro!! - "tipo"
                    app.internal.fromShortcut = false
                }
                filterProgressHide()
            }
        }
    }

    // lines

    private fun setupLinhas(type: Base) {
        filterProgressShow()
        presenter.tipo = type
        viamao_panel_tipo.update(presenter.tipo.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        when {
            presenter.linhas.isEmpty() -> {
                filterProgressHide()
                // With no lines found, the type panel goes back to its list so another type can be
                // chosen.
                viamao_panel_tipo.back()
                toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>" + message)
            }
            else -> {
                viamao_panel_linha.open()
                viamao_panel_linha.listAdapter(LinhasAdapter(presenter.linhas, { l ->
                    setupHorarios(l)
                }), filtro)
                filterProgressHide()
            }
        }
    }

    // times

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        viamao_panel_linha.update(tuc(presenter.linha.text))
        // Times are requested only inside the retrieveShare callback, which receives the company
        // name and the chosen service's textF.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        when {
            presenter.horarios.isEmpty() -> {
                progressHide(tag = "ViamaoActivity.updateHorarios.isEmpty")
                viamao_panel_linha.back()
                toastyShow("n", "<strong>sem horários disponíveis no momento.</strong>" + message)
            }
            else -> {
                // Cleared before launching so onResume sets up ads again when this screen returns.
                alreadyResumed = false
                // The result comes back to onActivityResult under code 10000.
                startActivityForResult<ViamaoTimesActivity>(10000)
                progressHide(tag = "ViamaoActivity.updateHorarios.isEmpty")
            }
        }
    }

}
