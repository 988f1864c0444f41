/*
 * Runs a three-step schedule lookup for the current company: services, then the lines of the
 * chosen service, then that line's times. A shared HorariosPresenter fetches each step and calls
 * back updateServicos, updateLinhas or updateHorarios. Two FilterPanelViews show the service and
 * line lists, and a pick in one starts the next fetch. Each fetch is kept in job so a back press
 * can cancel it. When times are found, VianovaTimesActivity is launched with request code 10000,
 * and onActivityResult uses that code to reset the line panel.
 */
package br.com.garnovio.japassou.empresas.vianova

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

import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class VianovaActivity : CompanyBaseActivity() {

    /**
     * Placeholder only; onCreate replaces it with the presenter held by app.currentCompany.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)

        this.setupToolbar(app.currentCompany)

        // The company's presenter must be obtained and attached before setupServicos runs at the
        // end of onCreate, since the fetch reports back to this activity.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // A "{}" extra leaves filtro untouched, an empty string sets it to null, and any other
        // value is decoded as a JSON string map and passed later to both list adapters.
        if(intent.getStringExtra("filter") != "{}") {
            val filt = intent.getStringExtra("filter")!!.let {
                if (it == "") null
                else json.decodeFromString<Map<String, String>?>(it)
            }

            filtro = filt
        }

        // Title listeners are registered before the first fetch so the panels react as soon as
        // lists appear.
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupServicos()
    }

    override fun onResume() {
        super.onResume()
        // Ads are inflated once per visible session; updateHorarios clears alreadyResumed before
        // opening the times screen, so the ad is rebuilt on return.
        if(!alreadyResumed) {
            alreadyResumed = true

            //CUSTOM ADVIEW
            val v: View = layoutInflater.inflate(R.layout.app_adview_central, null)
            // Clearing first keeps repeated runs from stacking ad views in the container.
            this.findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            this.findViewById<LinearLayout>(R.id.metroplan_ad).addView(v)

            val mAdView: AdView = this.findViewById(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        filterProgressHide()
        // Code 10000 is the times screen launched in updateHorarios: coming back from it clears
        // the filter and the shortcut flag and steps the line panel back. Any other result reloads
        // the services.
        if(requestCode == 10000) {
            app.internal.fromShortcut = false
            this.filtro = null
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        }else
            this.setupServicos()
    }

    override fun onBackPressed() {
        // Back handling goes in order: cancel a running fetch, then drop the line filter, then
        // close the line panel and reset the service panel, and only then leave the activity.
        if (this.findViewById<RelativeLayout>(R.id.main_progress).isShown) {
            progressHide()
            job.cancel()
        } else if (this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered)
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        else if(this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened) {
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
        }else
            super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_www -> {
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
                super.onOptionsItemSelected(item)
            }

            R.id.menu_action_contact -> {
                this.toastyShow("i", "Em breve...")
                // Returning false leaves the item unconsumed.
                false
            }

            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // Cache keys are deleted off the main thread. For a company named "x", every key
                // starting with "x_" is removed.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // A simulated title click runs the service-panel listener from initViews,
                        // which clears the filter and fetches services again.
                        this@VianovaActivity.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        this.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).onTitleClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing filtro first means the reloaded services list is shown unfiltered.
                this@VianovaActivity.filtro = null
                //APAGAR FILTRO SE EXISTENTE
                this@VianovaActivity.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                this@VianovaActivity.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
                this@VianovaActivity.setupServicos()
            }
        })

        this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).onTitleClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                this@VianovaActivity.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
        })
    }

    private fun setupServicos(){
        progressShow()
        // The returned job is kept so onBackPressed can cancel it while the progress view shows.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        // An empty service list only shows a notice, with the presenter's message appended after
        // the bold text.
        if (presenter.servicos.isEmpty()) {
            this.filterProgressHide()
            this.toastyShow(
                    "n",
                    "<strong>sem servicos disponíveis.</strong>$message"
            )
        } else {
            // Each service row click continues the chain through setupLinhas; filtro is handed to
            // the panel alongside the adapter.
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).listAdapter(ServicosAdapter(presenter.servicos) {
                this.setupLinhas(it)
            }, filtro)
            this.filterProgressHide()
        }
    }

    private fun setupLinhas(service: Service) {
        filterProgressShow()
        // The chosen service is stored on the presenter before fetching lines; updateLinhas and
        // setupHorarios read its value and textF from there.
        presenter.servico = service
        this.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            this.filterProgressHide()
            // With no lines, the service panel steps back so another service can be picked.
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            this.toastyShow(
                    "n",
                    "<strong>sem linhas disponíveis.</strong>$message"
            )
        } else {
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(LinhasAdapter(presenter.linhas, presenter.servico.value) {
                this.setupHorarios(it)
            }, filtro)
            this.filterProgressHide()
        }
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        this.presenter.linha = line
        this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(this.presenter.linha.text)
        // The times fetch starts only inside retrieveShare's callback, so job is not replaced
        // until that callback runs.
        this.retrieveShare(app.currentCompany.name, this.presenter.servico.textF) {
            job = this.presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            this.progressHide(tag = "CentralActivity.updateHorarios.isEmpty")
            // No times resets the line panel so another line can be chosen.
            this.findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()

            this.toastyShow(
                    "n",
                    "<strong>sem horários para esta linha no momento.</strong><br>$message"
            )
        } else {
            // Cleared so onResume rebuilds the ad after the times screen closes.
            alreadyResumed = false
            this.startActivityForResult<VianovaTimesActivity>(10000)
            this.progressHide(tag = "VianovaActivity.updateHorarios.isEmpty")
        }
    }
}
