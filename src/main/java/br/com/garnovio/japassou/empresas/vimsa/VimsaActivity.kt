package br.com.garnovio.japassou.empresas.vimsa

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.vimsa.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.vimsa.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView
import com.google.android.gms.ads.AdView
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class VimsaActivity : CompanyBaseActivity() {
    /** Presenter dos horários. */
    private var presenter = HorariosPresenter()


    /**
     *  Inicia a aplicação em si.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vimsa)
        setupToolbar(app.currentCompany)
        // The presenter is created on the current company and read back from it, so this field
        // holds the company's instance rather than the default built above.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        // A filter of "{}" means no filter and an empty string sets filtro to null. The caller
        // must always send the "filter" extra, because a missing one fails at the !! below.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = intent.getStringExtra("filter")!!.let { ll ->
                if (ll == "") null else json.decodeFromString<Map<String, String>?>(ll)
            }
        }
        initViews()
        initMessages(tlc(app.currentCompany.name))
        setupLinhas()
    }


    /**
     *  Ativa o ADS somente uma vez, enquanto alreadyResumed não for reiniciado.
     */
    override fun onResume() {
        super.onResume()
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(findViewById<AdView>(R.id.main_adview))
        }
    }


    /**
     *  Trata os eventos entre as Activities.
     *
     * @param requestCode Código de solicitação.
     * @param resultCode Código do resultado enviado.
     * @param d Dados passados.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()
        when (requestCode) {
            // 10000 matches the request sent in updateHorarios. Coming back from the times screen
            // drops the filter and shortcut state and steps the panel back instead of reloading
            // lines.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.vimsa_panel_linha).back()
            }
            else -> setupLinhas()
        }
    }


    /**
     *  Se houver uma operação asyncrona acontecendo, é cancelada; se houver filtro, volta;
     *  senão, sai.
     */
    override fun onBackPressed() {
        // While a load is showing progress, back cancels that job first instead of leaving the
        // screen.
        if (findViewById<RelativeLayout>(R.id.main_progress).isShown) {
            progressHide(tag = "VimsaActivity.onBackPressed")
            job.cancel()
        } else if (findViewById<FilterPanelView>(R.id.vimsa_panel_linha).isFiltered)
            findViewById<FilterPanelView>(R.id.vimsa_panel_linha).back()
            else
                super.onBackPressed()
    }


    /**
     *  Define o menu que será utilizado pela Activity.
     *
     * @param menu Maior representando o menu.
     * @return Verdadeiro se successo.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }


    /**
     *  Seleciona disparando um evento especifico para uma determinada ação a partir
     *  do menu.
     *
     * @param item Ação especifica a ser executada entre as ações disponíveis.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Only keys that start with the company name plus "_" are removed, so other
                    // companies' caches stay.
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // This fires the title listener from initViews, which reloads the lines
                        // after the cache is cleared.
                        findViewById<FilterPanelView>(R.id.vimsa_panel_linha).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the superclass handling.
                return false
            }
            R.id.menu_action_www -> startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     *  Desconecta o presenter das páginas.
     */
    override fun onDestroy() {
        // The presenter is detached before the superclass teardown, so it no longer holds this
        // screen.
        presenter.detachView()
        super.onDestroy()
    }


    /**
     *  Configura o clique no título do painel para recarregar as linhas.
     */
    private fun initViews() {
        findViewById<FilterPanelView>(R.id.vimsa_panel_linha).onTitleClickListener {
            setupLinhas()
        }
    }


    /**
     *  Recupera as linhas e everta o resultado em textual para o usuário.
     */
    private fun setupLinhas() {
        progressShow()
        // The job is kept so onBackPressed can cancel it.
        job = presenter.retrieveLinhas()
    }


    /**
     *  O callback para atualização das linhas. Sem linhas, mostra um aviso; senão preenche
     *  o painel com as linhas.
     */
    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>$message")
        } else {
            findViewById<FilterPanelView>(R.id.vimsa_panel_linha).listAdapter(LinhasAdapter(presenter.linhas) {
                setupHorarios(it)
            }, filtro)
            filterProgressHide()
        }
    }


    /**
     * Seleciona a linha e recupera os horários dela.
     */
    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        // The chosen line is stored on the presenter before the times are requested.
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.vimsa_panel_linha).update(presenter.linha.text)
        retrieveShare(app.currentCompany.name, "CON") {
            job = presenter.retrieveHorarios()
        }
    }


    /**
     *  Callback para atualização de horários. Sem horários, volta o painel e mostra um aviso;
     *  senão abre a tela de horários.
     */
    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "VimsaActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.vimsa_panel_linha).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
        } else {
            // Clearing the flag lets onResume set up the ad again when this screen comes back from
            // the times screen.
            alreadyResumed = false
            startActivityForResult<VimsaTimesActivity>(10000)
            progressHide(tag = "VimsaActivity.updateHorarios.isEmpty")
        }
    }

}
