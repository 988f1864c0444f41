/*
 * Drives a three-step drill-down for one company: services, then lines of a service, then the
 * timetable for a line. It uses a presenter held by the current company. Each setup method shows
 * progress and stores the presenter's job so Back can cancel it. The matching update override
 * reads the presenter's list and either reports emptiness or fills a FilterPanelView whose item
 * clicks start the next step. A found timetable opens SocalturTimesActivity with request code
 * 10000, and onActivityResult, onBackPressed and the panel title clicks walk the panels back.
 */
package br.com.garnovio.japassou.empresas.socaltur

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.metroplan.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.metroplan.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.views.FilterPanelView

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class SocalturActivity : CompanyBaseActivity() {

    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)
        setupToolbar(app.currentCompany)
        // The field's initial presenter is replaced by the one the current company holds, and the
        // cast throws if that company holds another presenter type.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // An extra of "{}" leaves filtro as it is, an empty string clears it, and anything else is
        // decoded as a JSON map of string to string that later narrows the panel lists.
        if (intent.getStringExtra("filter") != "{}") {
            val filter = intent.getStringExtra("filter")!!
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }

        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupServicos()
    }

    override fun onResume() {
        super.onResume()
        // The flag keeps the ad from being inflated on every resume; updateHorarios resets it
        // before leaving, so the ad is rebuilt once on return.
        if (!alreadyResumed) {
            alreadyResumed = true
            // Setup adMods
            val adView: View = layoutInflater.inflate(R.layout.app_adview_central, null)
            // Clearing the container first keeps repeated inflations from stacking ad views.
            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(adView)
            setupAds(findViewById(R.id.main_adview))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        when (requestCode) {
            // 10000 is the code used when the timetable screen is opened, so returning from it
            // drops the shortcut state and filter and steps the line panel back; any other result
            // reloads the services.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
            else -> setupServicos()
        }
    }

    override fun onBackPressed() {
        // Checks run in priority order: a running job is cancelled first, then a filtered line
        // list is unfiltered, then an open line panel is closed with the service panel reset, and
        // only then does Back leave.
        if (findViewById<RelativeLayout>(R.id.main_progress).isShown) {
            progressHide()
            job.cancel()
        } else if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered) {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        } else if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened) {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
        } else {
            super.onBackPressed()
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
                    // Removes every cache entry whose key starts with the company name and an
                    // underscore, off the UI thread.
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Simulating the title click runs the service panel listener, which clears
                        // the filter and reloads the services after the cache wipe.
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns early without calling super, so the selection is reported as not
                // handled.
                return false
            }
            R.id.menu_action_www -> startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.detachView()
        super.onDestroy()
    }

    /*********************************************************************************************/

    private fun initViews() {
        // Servicos Panel
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico)
            .onTitleClickListener(View.OnClickListener {
                // Tapping the service title resets the whole drill-down: the filter is dropped,
                // the line panel closed and the services fetched again.
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
                setupServicos()
            })
        // Linhas panel
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha)
            .onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            })
    }

    /****** Setup serviços *****/
    private fun setupServicos() {
        progressShow()
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            // With no services the panel keeps its previous contents and only the message is
            // shown.
            toastyShow("n", "<strong>sem servicos disponíveis.</strong>$message")
            return
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico)
                .listAdapter(ServicosAdapter(presenter.servicos) { setupLinhas(it) }, filtro)
            filterProgressHide()
        }
    }

    /****** Setup linhas *****/
    private fun setupLinhas(service: Service) {
        filterProgressShow()
        // The chosen service is stored on the presenter before retrieveLinhas runs, and the later
        // steps read presenter.servico.
        presenter.servico = service
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            // With no lines the service panel steps back so another service can be picked.
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            toastyShow("n", "<strong>sem linhas disponíveis.</strong>$message")
            return
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha)
                .listAdapter(
                    LinhasAdapter(presenter.linhas, presenter.servico.value) { setupHorarios(it) },
                    filtro
                )
            filterProgressHide()
        }
    }

    /****** Setup horários *****/
    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line

        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)
        // The timetable fetch runs inside the retrieveShare callback, so job is only assigned when
        // that callback fires.
        retrieveShare(
            app.currentCompany.name,
            presenter.servico.textF
        ) { job = presenter.retrieveHorarios() }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "CentralActivity.updateHorarios.isEmpty")
            // With no times the line panel steps back so another line can be chosen.
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong><br>$message")

        } else {
            // Resetting the flag makes onResume rebuild the ad after the timetable screen closes.
            alreadyResumed = false
            startActivityForResult<SocalturTimesActivity>(10000)
            progressHide(tag = "SocalturActivity.updateHorarios.isEmpty")
        }
    }

}
