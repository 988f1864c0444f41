/*
 * Runs a three-step schedule lookup for the current company: services, then lines for the chosen
 * service, then times for the chosen line, which open a separate screen. Each step shows progress
 * and starts a request on the shared HorariosPresenter, which answers through updateServicos,
 * updateLinhas or updateHorarios. Those callbacks fill the two FilterPanelView panels or report an
 * empty result. The job field holds the running request so the back button can cancel it, and the
 * optional filtro map from the launching intent is handed to each panel.
 */
package br.com.garnovio.japassou.empresas.wendling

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
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.uiThread

class WendlingActivity : CompanyBaseActivity()
{
    /**
     * Only a placeholder until onCreate replaces it with the company's presenter.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)
        setupToolbar(app.currentCompany)
        app.currentCompany.createPresenter{ HorariosPresenter() }
        // The cast throws ClassCastException if pres() returns anything other than a
        // HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        // "{}" leaves filtro unchanged and "" clears it; any other text is decoded as a JSON
        // string map. A missing extra is neither value, so the !! below throws.
        if (intent.getStringExtra("filter") != "{}")
        {
            this.filtro = if (intent.getStringExtra("filter") == "") null else json.decodeFromString<Map<String, String>?>(
                intent.getStringExtra("filter")!!)
        }
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupServicos()
    }

    override fun onResume()
    {
        super.onResume()
        // The ad is installed only once per visit; updateHorarios clears the flag before opening
        // the times screen, so the ad is reinstalled on return.
        if (!alreadyResumed)
        {
            alreadyResumed = true
            val view = layoutInflater.inflate(R.layout.app_adview_central, null)
            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(view)
            setupAds(findViewById(R.id.main_adview))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        // 10000 is the request code used to open WendlingTimesActivity. Returning from it drops
        // the shortcut flag and filter and steps the line panel back, while any other result
        // reloads the services.
        if (requestCode != 10000)
        {
            setupServicos()
        } else
        {
            app.internal.fromShortcut = false
            filtro = null
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        }
    }

    override fun onBackPressed()
    {
        // Each back press undoes one step, in this order: cancel a running request, clear the line
        // filter, close the line panel and reset the service panel, and only then leave the
        // screen.
        if (findViewById<RelativeLayout>(R.id.main_progress).isShown)
        {
            progressHide()
            job.cancel()
        } else if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered)
        {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        } else if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened)
        {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
        } else
        {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.menu_action_www ->
            {
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            }
            R.id.menu_action_contact ->
            {
                toastyShow("i", "Em breve...")
                // Returning false here skips the superclass handling.
                return false
            }
            R.id.menu_action_cache ->
            {
                progressShow("Aguarde, limpando cache.")
                // The cache is deleted off the main thread. Keys are matched by company name plus
                // underscore, so company "abc" removes every key starting with "abc_".
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Simulating a title click reuses the initViews listener to reload
                        // services after the cache is gone.
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy()
    {
        // The presenter is detached before the activity is torn down, so later callbacks are not
        // delivered to a destroyed screen.
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews()
    {
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).onTitleClickListener(View.OnClickListener {
            // A click on the service title clears the filter and both panels, then restarts from
            // the service list.
            filtro = null
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            setupServicos()
        })
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
        })
    }

    private fun setupServicos()
    {
        progressShow()
        // Keeping the job lets onBackPressed cancel this request.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String)
    {
        if (presenter.servicos.isEmpty())
        {
            filterProgressHide()
            toastyShow("n", "<strong>sem servicos disponíveis.</strong>$message")
        } else
        {
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).listAdapter(
                ServicosAdapter(presenter.servicos) { setupLinhas(it) }, filtro
            )
            filterProgressHide()
        }
    }

    private fun setupLinhas(service: Service)
    {
        filterProgressShow()
        // The chosen service must be stored before retrieveLinhas, and updateLinhas later reads
        // its value.
        presenter.servico = service
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String)
    {
        if (presenter.linhas.isEmpty())
        {
            filterProgressHide()
            // With no lines, the service panel steps back so another service can be picked.
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            toastyShow("n", "<strong>sem linhas disponíveis.</strong>$message")
        } else
        {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(
                LinhasAdapter(
                    presenter.linhas,
                    presenter.servico.value
                ) { setupHorarios(it) }, filtro
            )
            filterProgressHide()
        }
    }

    private fun setupHorarios(line: Line)
    {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)
        // The times request starts only inside the retrieveShare callback, so job holds it only
        // after that callback runs.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) { job = presenter.retrieveHorarios() }
    }

    override fun updateHorarios(message: String)
    {
        if (presenter.horarios.isEmpty())
        {
            progressHide(null, "CentralActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow(
                "n",
                "<strong>sem horários para esta linha no momento.</strong><br>$message"
            )
        } else
        {
            alreadyResumed = false
            // Request code 10000 must match the check in onActivityResult.
            AnkoInternals.internalStartActivityForResult(this, WendlingTimesActivity::class.java, 10000, emptyArray())
            progressHide(null, "WendlingActivity.updateHorarios.isEmpty")
        }
    }
}
