/*
 * Walks the user from a service list to a line list to a schedule screen for the company in
 * app.currentCompany. onCreate takes the presenter held by that company and attaches this activity
 * to it. It may read a filter from the intent, then asks for services. The presenter reports back
 * through updateServicos, updateLinhas and updateHorarios. Each of those either fills a
 * FilterPanelView whose selection starts the next step, or shows a toast when the list is empty.
 * The job field holds the load in progress so back can cancel it.
 */
package br.com.garnovio.japassou.empresas.caiense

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

class CaienseActivity : CompanyBaseActivity() {
    /**
     * This instance is replaced in onCreate by the presenter held by app.currentCompany.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan)

        setupToolbar(app.currentCompany)
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        // The presenter must be attached before setupServicos runs, since the update callbacks
        // below are called on this activity.
        presenter.attachActivity(this)

        //recupera filtro recebido no intent
        if (intent.getStringExtra("filter") != "{}") {
            // A "{}" extra leaves filtro as it was, an empty string clears it to null, and any
            // other text is decoded as a string-to-string map.
            filtro = intent.getStringExtra("filter")!!.let {
                if (it == "") null else json.decodeFromString<Map<String, String>?>(it)
            }
        }

        initViews()
        initMessages(tlc(app.currentCompany.name))
        setupServicos()
    }

    override fun onResume() {
        super.onResume()
        // The banner is inflated only once per visit. updateHorarios resets alreadyResumed before
        // opening the schedule screen, so the banner is rebuilt when that screen returns here.
        if (!alreadyResumed) {
            alreadyResumed = true
            //carrega banner
            val view = layoutInflater.inflate(R.layout.app_adview_caiense, null)
            // Clearing the container first keeps it to a single banner view.
            findViewById<LinearLayout>(R.id.metroplan_ad).removeAllViews()
            findViewById<LinearLayout>(R.id.metroplan_ad).addView(view)

            //setup anuncio
            setupAds(findViewById<AdView>(R.id.main_adview))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()

        // Code 10000 matches the request sent in updateHorarios. Returning from the schedule
        // screen clears the shortcut flag and the filter and steps the line panel back. Any other
        // code reloads the services.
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
        // Back is handled in priority order: cancel a visible load, then undo a line filter, then
        // close an open line panel and step the service panel back. Only if none of these applies
        // does the default back run.
        when {
            findViewById<RelativeLayout>(R.id.main_progress).isShown -> {
                progressHide()
                job.cancel()
            }
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isFiltered -> findViewById<FilterPanelView>(
                R.id.metroplan_panel_linha
            ).back()
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).isOpened -> {
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
            }
            else -> super.onBackPressed()
        }
    }

    //__________________________________________________________________________________________________________________________________________________
    //Criando menu da action bar
    // este trecho permite a criacao do menu todo o vez que ele for invocado
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    //SELECAO DE ITENS DO MENU
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    //limpa cache
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        setupServicos()
                    }
                }
            }

            //opcao de rotear para outra pagina
            R.id.menu_action_www -> {
                startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the super handler for this item only; the other items
                // fall through to super.
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is detached before destruction so it no longer calls back into this
        // activity.
        presenter.detachView()
        super.onDestroy()
    }
    //__________________________________________________________________________________________________________________________________________________

    private fun initViews() {
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico)
            .onTitleClickListener(View.OnClickListener {
                // Tapping the service title resets the whole flow: it clears the filter, closes
                // the line panel and reloads services.
                this.filtro = null
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).close()
                findViewById<FilterPanelView>(R.id.metroplan_panel_servico).back()
                setupServicos()
            })
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha)
            .onTitleClickListener(View.OnClickListener {
                findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            })
    }

    //INICIANDO ACTIVITY PRINCIPAL
    fun setupServicos() {
        progressShow()
        // The returned job is kept so onBackPressed can cancel it while the progress view is
        // shown.
        job = presenter.retrieveServicos()
    }

    override fun updateServicos(message: String) {
        // When the list is empty, the service panel is left untouched and the presenter's message
        // is appended to the toast.
        if (presenter.servicos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem servicos disponíveis.</strong>$message")
            return
        }

        //configura panel e adaptador
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico)
            .listAdapter(ServicosAdapter(presenter.servicos, this::setupLinhas), filtro)

        filterProgressHide()
    }

    //SELECIONADO O SERVICO, PEGA A LISTAGEM DE LINHAS DISPONIVEIS
    private fun setupLinhas(service: Service) {
        filterProgressShow()
        // The choice is stored on the presenter before retrieveLinhas starts, and its text is
        // shown as the panel title.
        presenter.servico = service
        findViewById<FilterPanelView>(R.id.metroplan_panel_servico).update(presenter.servico.text)

        //recarrega linhas por servico
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas disponíveis.</strong>$message")
            return
        }
        // The line panel is opened before its adapter is set. Each row gets the current service
        // value and calls setupHorarios when picked.
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).open()
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).listAdapter(
            LinhasAdapter(
                presenter.linhas,
                presenter.servico.value,
                this::setupHorarios
            ), filtro
        )

        filterProgressHide()
    }

    //OBTENDO A LISTAGEM DOS HORARIOS
    private fun setupHorarios(line: Line) {
        // se sobreescreve a mensagem
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.metroplan_panel_linha).update(presenter.linha.text)
        // Schedules are only requested inside the retrieveShare callback, which receives the
        // company name and the service's textF.
        retrieveShare(app.currentCompany.name, presenter.servico.textF) {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            // With no schedules, the line panel steps back so another line can be picked.
            progressHide(tag = "CaienseActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.metroplan_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            return
        }
        //chama a nova activity a ser lancada
        alreadyResumed = false
        progressHide(tag = "CaienseActivity.updateHorarios.isEmpty")
        startActivityForResult<CaienseTimesActivity>(
            10000,

            )
    }
}
