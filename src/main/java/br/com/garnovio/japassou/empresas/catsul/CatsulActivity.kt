/*
 * Drives a three-step timetable lookup for the current company: services, then the lines of the
 * chosen service, then the times of the chosen line. Each step shows progress, asks the shared
 * HorariosPresenter for data and keeps the returned job, and the matching update override fills a
 * FilterPanelView from the presenter's lists. Picking a line that has times opens
 * CatsulTimesActivity with request code 10000, and its result either resets the line panel or
 * reloads the services.
 */
package br.com.garnovio.japassou.empresas.catsul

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

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class CatsulActivity : CompanyBaseActivity() {

    lateinit var linha: FilterViewHolder
    lateinit var servico: FilterViewHolder
    /**
     * This initial instance is only a placeholder; onCreate replaces it with the presenter held by
     * the current company.
     */
    private var presenter = HorariosPresenter()

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)
        setupToolbar(app.currentCompany)
        // The presenter is read back from the company and cast, so the cast throws if the company
        // holds a presenter of another type.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        // The filter extra is read three ways: "{}" leaves filtro unchanged, an empty string
        // clears it, and any other value is decoded as JSON.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = if (intent.getStringExtra("filter") == "") null else json.decodeFromString(intent.getStringExtra("filter")!!)
        }
        initViews()
        initMessages(tlc(app.currentCompany.name))
        // Services are requested only after the panels and their listeners exist, since
        // updateServicos fills the service panel.
        setupServicos()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun onResume() {
        super.onResume()
        // Ads are set up once per visit; updateHorarios resets this flag before opening the times
        // screen, so the ad is rebuilt on return.
        if (!alreadyResumed) {
            alreadyResumed = true
            val view: View = layoutInflater.inflate(R.layout.app_adview_catsul, null)
            // Clearing the container first keeps a repeat pass from stacking a second ad view.
            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(view)
            val mAdView: AdView = findViewById(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        // Code 10000 is the result of the times screen started in updateHorarios; any other code
        // reloads the services from scratch.
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                // Dropping filtro and stepping the line panel back lets the user pick another line
                // without the saved filter applying again.
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
            else -> {
                setupServicos()
            }
        }
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun onBackPressed() {
        val progress: RelativeLayout = findViewById(R.id.main_progress)
        // Back is handled in order: a visible progress screen is hidden and its job cancelled,
        // then a filtered line panel steps back, then an open line panel closes and the service
        // panel steps back, and only then does the activity close.
        if (progress.isShown) {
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

    @ExperimentalStdlibApi
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Only cache entries whose keys begin with the company name plus an underscore
                    // are removed; for a company named "abc", that is every key starting "abc_".
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Simulating the title click runs the listener from initViews, which
                        // clears filtro and fetches the services again after the cache is gone.
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the call to super.
                return false
            }
            R.id.menu_action_www -> {
                startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The view is detached before super so the presenter no longer holds this finishing
        // activity.
        presenter.detachView()
        super.onDestroy()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    private fun initViews() {
        // A tap on the service title resets the whole flow: it clears the filter, closes and
        // rewinds both panels, and reloads the services.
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

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    private fun setupServicos() {
        progressShow()
        job = presenter.retrieveServicos()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun updateServicos(message: String) {
        // With no services, the panel is left as it was and the message from the presenter is
        // appended to the toast.
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem servicos dispon\u00edveis.</strong>${message}")
            return
        }
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico)
            .listAdapter(
                ServicosAdapter(presenter.servicos, { s -> setupLinhas(s) }),
                filtro
            )
        filterProgressHide()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    private fun setupLinhas(service: Service) {
        filterProgressShow()
        // The chosen service is stored on the presenter because updateLinhas and setupHorarios
        // later read its value, text and textF from there.
        presenter.servico = service
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas dispon\u00edveis.</strong>${message}")
            return
        }
        // The line panel is opened before it gets its adapter, and only when lines exist.
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha)
            .listAdapter(
                LinhasAdapter(
                    presenter.linhas,
                    presenter.servico.value, { l -> setupHorarios(l) }),
                filtro
            )
        filterProgressHide()
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os hor\u00e1rios.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)
        // Times are fetched only inside the retrieveShare callback, so the job is assigned after
        // that call finishes its own work.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    @ExperimentalStdlibApi
    @ExperimentalSerializationApi
    override fun updateHorarios(message: String) {
        // With no times, the line panel steps back so the user can choose another line.
        if (presenter.horarios.isEmpty()) {
            progressHide(null, "CatsulActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n", "<strong>sem hor\u00e1rios para esta linha no momento.</strong>${message}")
            return
        }
        // The flag is cleared before leaving so onResume rebuilds the ad when this screen returns.
        alreadyResumed = false
        startActivityForResult<CatsulTimesActivity>(10000)
        progressHide(null, "CatsulActivity.updateHorarios.isEmpty")
    }
}
