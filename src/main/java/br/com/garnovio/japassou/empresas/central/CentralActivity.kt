/*
 * Runs a three-step timetable lookup: services, then the lines of the chosen service, then the
 * times of the chosen line, which open on a separate screen. Each setup method shows a progress
 * indicator and keeps the presenter's job. The overridden update methods then read the presenter's
 * lists and either fill a FilterPanelView with an adapter whose click starts the next step, or
 * show a notice and step the panels back. An optional filter map from the launching intent is
 * handed to both panel adapters, and the back key and the times screen's result unwind the chain.
 */
package br.com.garnovio.japassou.empresas.central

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
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.uiThread

class CentralActivity: CompanyBaseActivity() {
    /**
     * Only a placeholder until onCreate replaces it with the current company's presenter.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)

        setupToolbar(app.currentCompany)

        // The cast on the next line throws if the company's presenter is not a HorariosPresenter.
        // The activity is attached before setupServicos, so the presenter has it before the first
        // retrieval starts.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as  HorariosPresenter
        presenter.attachActivity(this)

        // "{}" keeps the inherited filtro, "" clears it, and any other text is decoded as a JSON
        // string map.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = if (intent.getStringExtra("filter") == "") {
                null
            } else {
                json.decodeFromString<Map<String, String>?>(intent.getStringExtra("filter")!!)
            }
        }

        initViews()

        initMessages(tlc(app.currentCompany.name))

        setupServicos()
    }

    override fun onResume() {
        super.onResume()

        // Guards the ad setup so it runs once. updateHorarios resets the flag before opening the
        // times screen, so the ad is rebuilt after returning.
        if (!alreadyResumed) {
            alreadyResumed = true
            // Clearing the container before adding keeps a single ad view inside it.
            val mAdView: View = layoutInflater.inflate(R.layout.app_adview_central, null)
            (findViewById<View>(R.id.metroplan_ad) as LinearLayout).removeAllViews()
            (findViewById<View>(R.id.metroplan_ad) as LinearLayout).addView(mAdView)
            val adView = findViewById<AdView>(R.id.main_adview)
            setupAds(adView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()

        // 10000 is the request code used in updateHorarios. On return the filter and shortcut flag
        // are cleared and only the line panel steps back, so the loaded lines stay. Any other
        // request reloads the services.
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            }
            else -> setupServicos()
        }
    }

    /**
     * Back is handled in priority order: cancel the running job while progress shows, else step a
     * filtered line panel back, else close an open line panel and reset the service panel, else
     * leave the screen.
     */
    override fun onBackPressed() {
        val progress: RelativeLayout = findViewById(R.id.main_progress)

        if (progress.isShown) {
            progressHide()
            job.cancel()
        } else {
            if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered) {
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            } else {
                if (findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened)  {
                    findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                    findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
                } else super.onBackPressed()
            }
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
                    // Removes every cache key that starts with the company name and an underscore;
                    // the title click below then reloads services.
                    CacheManager.delStartsWith(app.currentCompany.name+"_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns false here without reaching the superclass handler.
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

    private fun initViews() {
        // Tapping the service title discards the filter, closes and resets both panels and
        // restarts from the service list.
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
        progressShow()

        // The job is kept so onBackPressed can cancel it.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        // With no services only the notice appears and no adapter is set; the message text is
        // appended after the bold heading.
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem servicos disponíveis.</strong>$message")
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).listAdapter(ServicosAdapter(presenter.servicos) {
                setupLinhas(it)
            }, filtro)
            filterProgressHide()
        }
    }

    private fun setupLinhas(service: Service) {
        filterProgressShow()
        // The chosen service is stored before retrieveLinhas. Later steps read it from the
        // presenter: its value goes to LinhasAdapter and its textF to retrieveShare.
        presenter.servico = service
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            toastyShow("n", "<strong>sem linhas disponíveis.</strong>$message")
        } else {
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
            // filtro is passed again so the line panel receives the same filter as the service
            // panel.
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(LinhasAdapter(presenter.linhas, presenter.servico.value) {
                setupHorarios(it)
            }, filtro)

            filterProgressHide()
        }
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)
        // retrieveHorarios starts only inside retrieveShare's callback, so the job is assigned
        // there and not immediately.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        // With no times the line panel steps back, so another line of the same service can be
        // picked.
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "CentralActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong><br>$message")
        } else {
            alreadyResumed = false
            AnkoInternals.internalStartActivityForResult(this, CentralTimesActivity::class.java, 10000, emptyArray())
            progressHide(tag = "CentralActivity.updateHorarios.isEmpty")
        }
    }

}
