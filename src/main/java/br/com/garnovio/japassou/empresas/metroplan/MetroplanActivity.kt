/*
 * Runs a three-step browse for the current company: services, then lines, then timetables.
 * onCreate takes the presenter held by the company, attaches this activity and calls
 * setupServicos. updateServicos, updateLinhas and updateHorarios read the presenter's lists to
 * fill the two FilterPanelViews. A service pick leads to setupLinhas, a line pick leads to
 * setupHorarios, and non-empty timetables open MetroplanTimesActivity with request code 10000. The
 * presenter fields servico, linha and the three lists, plus filtro, alreadyResumed and job from
 * the base class, are shared by these steps.
 */
package br.com.garnovio.japassou.empresas.metroplan

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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

class MetroplanActivity : CompanyBaseActivity() {

    /**
     * This instance only lets the property start non-null; onCreate replaces it with the presenter
     * held by the current company.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)
        setupToolbar(app.currentCompany!!)

        app.currentCompany!!.createPresenter {
            HorariosPresenter()
        }

        // The `as` cast throws if the company already holds a presenter of another class, so the
        // factory above must build the same type.
        presenter = app.currentCompany!!.pres() as HorariosPresenter

        // Attached before setupServicos, since that call starts the retrieval.
        presenter.attachActivity(this)
        // The "filter" extra must be present, because a missing extra is null, passes this test
        // and fails at `!!`. "{}" keeps the current filtro, "" clears it, and anything else is
        // decoded as a JSON string map.
        if (intent.getStringExtra("filter") != "{}") {
            val filter = intent.getStringExtra("filter")!!
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }
        initViews()
        initMessages(app.currentCompany?.name!!.tlc())
        setupServicos()
    }

    override fun onResume() {
        super.onResume()
        // Inflates the ad only once per visible run. updateHorarios sets alreadyResumed back to
        // false before opening the times screen, so the ad is rebuilt on return.
        if (!alreadyResumed) {
            alreadyResumed = true

            // Chooses the ad layout from the tuc() form of the company name. TRENSURB reuses the
            // CMT layout, and any unmatched name gets the generic app_adview.
            val viewAd: View = when(app.currentCompany?.name!!.tuc()) {
                "VIAMAO" -> layoutInflater.inflate(R.layout.app_adview_viamao, null as ViewGroup?)
                "VICASA" -> layoutInflater.inflate(R.layout.app_adview_vicasa, null as ViewGroup?)
                "VISATE" -> layoutInflater.inflate(R.layout.app_adview_visate, null as ViewGroup?)
                "CMT" -> layoutInflater.inflate(R.layout.app_adview_cmt, null as ViewGroup?)
                "REAL" -> layoutInflater.inflate(R.layout.app_adview_real, null as ViewGroup?)
                "SOUL" -> layoutInflater.inflate(R.layout.app_adview_soul, null as ViewGroup?)
                "SOGAL" -> layoutInflater.inflate(R.layout.app_adview_sogal, null as ViewGroup?)
                "SOGIL" -> layoutInflater.inflate(R.layout.app_adview_sogil, null as ViewGroup?)
                "VIMSA" -> layoutInflater.inflate(R.layout.app_adview_vimsa, null as ViewGroup?)
                "RODOVIÁRIA POA" -> layoutInflater.inflate(R.layout.app_adview_veppo, null as ViewGroup?)
                "WENDLING" -> layoutInflater.inflate(R.layout.app_adview_wendling, null as ViewGroup?)
                "LEOPOLDENSE" -> layoutInflater.inflate(R.layout.app_adview_leopoldense, null as ViewGroup?)
                "FEITORIA" -> layoutInflater.inflate(R.layout.app_adview_feitoria, null as ViewGroup?)
                "VIANOVA" -> layoutInflater.inflate(R.layout.app_adview_vianova, null as ViewGroup?)
                "CAIENSE" -> layoutInflater.inflate(R.layout.app_adview_caiense, null as ViewGroup?)
                "SINOSCAP" -> layoutInflater.inflate(R.layout.app_adview_sinoscap, null as ViewGroup?)
                "HAMBURGUESA" -> layoutInflater.inflate(R.layout.app_adview_hamburguesa, null as ViewGroup?)
                "CATSUL" -> layoutInflater.inflate(R.layout.app_adview_catsul, null as ViewGroup?)
                "SOCALTUR" -> layoutInflater.inflate(R.layout.app_adview_socaltur, null as ViewGroup?)
                "TRANSBUS" -> layoutInflater.inflate(R.layout.app_adview_transbus, null as ViewGroup?)
                "TRANSCAL" -> layoutInflater.inflate(R.layout.app_adview_transcal, null as ViewGroup?)
                "STADTBUS" -> layoutInflater.inflate(R.layout.app_adview_stadtbus, null as ViewGroup?)
                "GUAIBA" -> layoutInflater.inflate(R.layout.app_adview_guaiba, null as ViewGroup?)
                "TRENSURB" -> layoutInflater.inflate(R.layout.app_adview_cmt, null as ViewGroup?)
                else -> { layoutInflater.inflate(R.layout.app_adview, null as ViewGroup?) }
            }
            // The container is emptied first, so rebuilding the ad replaces the old view instead
            // of stacking a second one.
            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(viewAd)
            // Looked up after insertion, so every inflated ad layout must contain the main_adview
            // id.
            val adView = findViewById<AdView>(R.id.main_adview)
            setupAds(adView)
        }
    }

    /**
     * The filter spinner is hidden for any result. Code 10000 is the timetable screen started in
     * updateHorarios: returning from it clears the shortcut flag and filtro and steps the line
     * panel back. Any other code reloads the services.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
            else -> {
                setupServicos()
            }
        }
    }

    override fun onBackPressed() {
        // Back is handled in priority order. A visible progress overlay is hidden and its job
        // cancelled; next a filtered line panel steps back; next an open line panel closes and the
        // service panel resets. Only after these does the activity finish.
        when {
            findViewById<RelativeLayout>(R.id.main_progress).isShown -> {
                progressHide()
                job.cancel()
            }
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered -> { findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back() }
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened -> {
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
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
            // Returns false without reaching the super call at the end.
            R.id.menu_action_contact -> { toastyShow("i","Em breve...") ; return false }
            R.id.menu_action_www -> startWebActivity(app.currentCompany?.name!!.tuc(), app.currentCompany?.url!!)
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // The cache is cleared off the main thread. For a company named "Soul", every key
                // starting with "Soul_" is removed. The title click on the service panel then runs
                // the listener set in initViews, which reloads the services.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany?.name!!}_")
                    uiThread {
                        progressHide()
                        toastyShow("s","Cache limpo.")
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
        }

        // Reached for every item except contact, including the www and cache actions.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Detached before super.onDestroy, so the presenter drops this activity while it is being
        // destroyed.
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        // Tapping the service title clears filtro, closes the line panel and fetches the services
        // again from the start.
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).onTitleClickListener(View.OnClickListener {
            filtro = null
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            setupServicos()
        })

        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        })
    }

    private fun setupServicos() {
        // The full progress overlay is shown here, but the results are closed with
        // filterProgressHide in updateServicos.
        progressShow()
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).open()
        presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        // An empty list shows a toast with the presenter's message appended and leaves the panel
        // unfilled. Otherwise each service row calls setupLinhas, and filtro goes to the panel
        // together with the adapter.
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            toastyShow("n","<strong>sem servicos disponíveis.</strong>${message}")
            return
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).listAdapter(
                ServicosAdapter(presenter.servicos) { it -> setupLinhas(it) },
                filtro
            )

            filterProgressHide()
        }
    }

    // -------------------- linhas
    private fun setupLinhas(servico: Service) {
        filterProgressShow()

        // Stored before retrieveLinhas, because updateLinhas reads presenter.servico.value to
        // build the line adapter.
        presenter.servico = servico

        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)

        presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        // Empty lines leave the line panel closed and show a toast. Otherwise the panel opens with
        // rows that call setupHorarios, filtered by filtro.
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n","<strong>sem linhas disponíveis.</strong>${message}")
            return
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(
                LinhasAdapter(presenter.linhas, presenter.servico!!.value) { it -> setupHorarios(it) },
                filtro
            )
            filterProgressHide()
        }
    }

    // ------------- horarios
    private fun setupHorarios(linha: Line) {
        filterProgressShow(message = "Aguarde,<br>obtendo os horários.")

        // Stored before the timetable request so the retrieval and the times screen can use the
        // chosen line.
        presenter.linha = linha

        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)

        // retrieveShare runs first with the company name and the service's textF. The lambda keeps
        // the job returned by retrieveHorarios, so onBackPressed can cancel it while progress is
        // shown.
        retrieveShare(company = app.currentCompany?.name!!, service = presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        // With no timetables, the line panel steps back so another line can be picked. Otherwise
        // alreadyResumed is reset and request code 10000 is used, which onActivityResult handles.
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "CaienseActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n","<strong>sem horários para esta linha no momento.</strong>${message}")
            return
        } else {
            alreadyResumed = false

            progressHide(tag = "CaienseActivity.updateHorarios.isEmpty")

            startActivityForResult<MetroplanTimesActivity>(10000)
        }
    }
}
