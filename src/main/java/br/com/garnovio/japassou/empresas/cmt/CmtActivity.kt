/*
 * The activity walks the user through three steps: it lists the company's services, then the lines
 * of the chosen service, then that line's schedules. All data comes from a HorariosPresenter held
 * by the current company. Each setup method starts a fetch on the presenter and keeps the returned
 * job, and the presenter answers through updateServicos, updateLinhas or updateHorarios. Those
 * callbacks fill the two FilterPanelView panels, or step back and show a toast when a list is
 * empty. Schedules open in CmtTimesActivity with request code 10000, and coming back from it
 * resets the filter and the line panel.
 */
package br.com.garnovio.japassou.empresas.cmt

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

class CmtActivity : CompanyBaseActivity() {

    /**
     * onCreate replaces this initial instance with the company's presenter, but the field must
     * hold a value from the start because onDestroy always calls detachView on it.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)

        setupToolbar(app.currentCompany)
        app.currentCompany.createPresenter { HorariosPresenter() }
        // The cast only works if pres() returns a HorariosPresenter, as the factory passed to
        // createPresenter on the line above supplies.
        presenter = (app.currentCompany.pres() as HorariosPresenter)
        presenter.attachActivity(this)

        // The "filter" extra picks one of three cases: "{}" keeps filtro as it is, "" clears it,
        // and any other text is decoded as a JSON map of strings, for example {"linha":"10"}.
        if (intent!!.getStringExtra("filter") != "{}") {
            filtro =
                if (intent!!.getStringExtra("filter") == "") {
                    null
                }
                else {
                    json.decodeFromString<Map<String, String>?>(intent!!.getStringExtra("filter")!!)
                }
        }

        initViews()

        initMessages(app.currentCompany.name.tlc())

        setupServicos()
    }

    override fun onResume() {
        super.onResume()

        // This guard inflates the ad only once per visible session. updateHorarios sets the flag
        // back to false before it opens the schedules screen, so the ad is built again on return.
        if (!alreadyResumed) {
            alreadyResumed = true

            val adView = layoutInflater.inflate(R.layout.app_adview_central, null)

            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(adView)

            val mAdView = findViewById<AdView>(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        filterProgressHide()

        // Code 10000 comes from the launch in updateHorarios. Coming back from the schedules
        // clears the shortcut flag and the filter and steps the line panel back, while any other
        // request code reloads the services.
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
            else -> setupServicos()
        }
    }

    override fun onBackPressed() {
        // The branches run in priority order: a visible progress view cancels the running job, a
        // filtered line panel steps back, and an open line panel closes while the service panel
        // steps back. Only when none of these apply does the activity handle back normally.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.menu_action_www -> startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // This deletes every cache key that starts with the company name plus "_". For
                    // a company named "cmt", it clears keys beginning with "cmt_".
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Clicking the service title runs the listener set in initViews, which
                        // reloads the services after the cache is cleared.
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the call to super below.
                return false //Pulando a logica abaixo.
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The view is detached before the activity is destroyed, so the presenter stops sending
        // results to it.
        presenter.detachView()
        super.onDestroy()
    }

    //region Custom methods
    private fun initViews() {
        //Servicos
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).onTitleClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clicking the service title resets the whole drill-down and ignores the
                    // filter from the intent.
                    filtro = null
                    findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                    findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
                    setupServicos()
                }
            })

        //Linhas
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).onTitleClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
                }
            })
    }

    //region Servicos
    //Busca os servicos da empresa
    private fun setupServicos() {
        progressShow()
        // The job is kept so onBackPressed can cancel it while progress is shown.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        // On an empty list, the message from the presenter is added to the warning text.
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem servicos disponíveis.</strong>" + message)
            return
        }
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).listAdapter(
            adapter = ServicosAdapter(presenter.servicos, { setupLinhas(it) }),
            filter = filtro
        )
        filterProgressHide()
    }
    //endregion

    //region Linhas
    private fun setupLinhas(s: Service) {
        filterProgressShow()
        // The choice is stored on the presenter before the fetch, because updateLinhas reads
        // presenter.servico.value again to build its adapter.
        presenter.servico = s
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            // Stepping the service panel back lets the user pick another service.
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            toastyShow("n", "<strong>sem linhas disponíveis.</strong>" + message)
            return
        }
        // The line panel is opened before its list is set.
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(
            adapter = LinhasAdapter(presenter.linhas, presenter.servico.value, { setupHorarios(it) }),
            filter = filtro
        )
        filterProgressHide()
    }
    //endregion

    private fun setupHorarios(l: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = l
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)

        // The schedule fetch starts only inside the retrieveShare callback, so it runs after that
        // call finishes.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(null, "CentralActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong><br>" + message)
            return
        }

        // The flag is reset so onResume rebuilds the ad when this screen comes back into view.
        alreadyResumed = false
        startActivityForResult<CmtTimesActivity>(10000)
        progressHide(null, "CmtActivity.updateHorarios.isEmpty")
    }

}
