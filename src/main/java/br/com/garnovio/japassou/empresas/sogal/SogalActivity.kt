/*
 * Runs a three-step timetable picker for one company: choose a tipo, then a linha, then load its
 * horarios and open the times screen. Data comes from a HorariosPresenter that is kept on the
 * current company. The update overrides read that presenter's tipos, linhas and horarios lists and
 * fill the two FilterPanelViews. Each step stores its selection on the presenter before starting
 * the next retrieve, and keeps the returned job so Back can cancel it. The inherited filtro map
 * carries a startup selection. It is dropped once the linha list has been built, or when the times
 * screen returns.
 */
package br.com.garnovio.japassou.empresas.sogal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.sogal.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.sogal.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.sogal.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class SogalActivity : CompanyBaseActivity() {

    /**
     * This starting instance only keeps the property non-null. onCreate replaces it with the
     * presenter held by the current company, and the cast there throws if the company holds
     * another presenter type.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * "*" means no letter filter. "#" keeps lines whose text starts with a digit. Any other value
     * is used as a prefix.
     */
    var filterLinha : String = "*"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sogal)

        setupToolbar(app.currentCompany)

        app.currentCompany.createPresenter { HorariosPresenter() }

        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // if there isnt any filter do Tipo POR CÓDIGO filter
        // otherwise, get filter on startup
        if (intent.getStringExtra("filter") != "{}") {
            // The "filter" extra must be present. "{}" leaves filtro as it is, an empty string
            // sets it to null, and anything else is decoded as a JSON map.
            filtro = intent.getStringExtra("filter")!!.let {
                if (it == "") null
                else json.decodeFromString(it)
            }
        }

        // set tipo => POR CODIGO on startup
        if (filtro.isNullOrEmpty()){
            // With no usable filter, the code tipo (value "0") is preselected and the shortcut
            // flag is set. updateLinhas later clears both.
            filtro = mutableMapOf("tipo" to json.encodeToString(Base("0","POR C\u00d3DIGO")))
            app.internal.fromShortcut = true
        }



        initViews()
        initMessages(app.currentCompany.name.tlc())

        // first retrieves the Tipos
        setupTipos()

    }

    override fun onResume() {
        super.onResume()

        // Ads are set up once per visit. updateHorarios clears this flag before opening the times
        // screen, so ads are set up again after returning.
        if (!alreadyResumed) {

            alreadyResumed = true

            setupAds(findViewById<AdView>(R.id.main_adview))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        filterProgressHide()

        // 10000 is the times screen launched by updateHorarios. Coming back from it clears the
        // startup filter and steps the linha panel back instead of reloading. Any other result
        // reloads the tipos.
        if (requestCode != 10000)
            setupTipos()
        else {
            app.internal.fromShortcut = false
            filtro = null
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).back()
        }


    }

    override fun onBackPressed() {

        val progress = findViewById<RelativeLayout>(R.id.main_progress)

        // Back first cancels a running load, then closes an open linha panel, and only then leaves
        // the screen.
        if (progress.isShown){
            progressHide()
            job.cancel()
        }
        else if (findViewById<FilterPanelView>(R.id.sogal_panel_linha).isOpened){
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.sogal_panel_tipo).back()
        }
        else
            super.onBackPressed()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.company_menu, menu)

        return true // true => opens the menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Removes only the entries whose key starts with this company's name followed
                    // by "_".
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s","Cache limpo.")
                        // simulates the first method, to refresh it
                        if (filtro.isNullOrEmpty()){
                            filtro = mutableMapOf("tipo" to json.encodeToString(Base("0","POR C\u00d3DIGO")))
                            app.internal.fromShortcut = true
                        }
                        findViewById<FilterPanelView>(R.id.sogal_panel_tipo).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                startActivity<SogalWhatsappActivity>()
            }
            R.id.menu_action_www -> startWebActivity(app.currentCompany.name.tuc(),app.currentCompany.url)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews (){

        // Tapping the tipo title drops any preselection, closes the linha panel and fetches the
        // tipos again.
        findViewById<FilterPanelView>(R.id.sogal_panel_tipo).onTitleClickListener ( View.OnClickListener {

            filtro = null
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).close()
            findViewById<FilterPanelView>(R.id.sogal_panel_tipo).back()
            setupTipos()

        })

        findViewById<FilterPanelView>(R.id.sogal_panel_linha).onTitleClickListener(View.OnClickListener {

            findViewById<FilterPanelView>(R.id.sogal_panel_linha).back()

        })

    }

    private fun setupTipos() {
        progressShow()
        // The job is kept so onBackPressed can cancel this load.
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {

        if (presenter.tipos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem tipos dispon\u00edveis no momento.</strong>$message")
        }
        else {
            // filtro is handed to the panel with the adapter. Choosing a tipo in the list calls
            // setupLinhas.
            findViewById<FilterPanelView>(R.id.sogal_panel_tipo).listAdapter( TiposAdapter(presenter.tipos
                    , { setupLinhas(it) }
            ), filtro)
            filterProgressHide()
        }
    }

    private fun setupLinhas(type: Base) {
        filterProgressShow()
        // presenter.tipo is read again in updateLinhas and setupHorarios to choose between code
        // mode and name mode, so it must be set before retrieveLinhas.
        presenter.tipo = type
        findViewById<FilterPanelView>(R.id.sogal_panel_tipo).update(presenter.tipo.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            findViewById<FilterPanelView>(R.id.sogal_panel_tipo).back()
            toastyShow("n", "<strong>sem linhas para este tipo dispon\u00edveis no momento.</strong>$message")
        }
        else {

            // sets the filter
            filterLinha = if (presenter.letters.contains(filterLinha)) filterLinha else presenter.letters.first()

            // Tipo value "0" is code mode: no letter bar, and the filter below keeps every line.
            if (presenter.tipo.value == "0") {
                // codigo
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).title = "C\u00d3DIGO"
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).useLetters = false
            }
            else {
                // linha
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).title = "LINHA"
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).useLetters = true
                // A letter tap stores the letter and runs updateLinhas again. That re-filters the
                // linhas already loaded without fetching.
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).setLettersAdapter(AlphabetAdapter(presenter.letters, {
                    filterLinha = it
                    updateLinhas()
                }))

                // scroll alphabet
                findViewById<FilterPanelView>(R.id.sogal_panel_linha).lettersSmoothScrollTo(filterLinha)
            }

            // open linha
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).open()
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).listAdapter(
                    LinhasAdapter(presenter.linhas.filter {
                        // TODO mover o filtro para o FilterPanelView
                        if (presenter.tipo.value != "0" && filterLinha != "*")
                            // For example, text "10 CENTRO" is kept under "#", and under "C" only
                            // texts starting with "C" are kept. An empty text would make
                            // it.text[0] throw.
                            when (filterLinha) {
                                "#" -> it.text[0] in '0'..'9'
                                else -> it.text.startsWith(filterLinha)
                            }
                        else
                            true
                    }.toMutableList()
                            , {
                        setupHorarios(it)
                    }
                    )
                    , filtro
            )

            // garantee activity don't be reopened at a pause
            if (filtro != null && filtro!!.size == 1) {
                filtro = filtro!! - "tipo"
                app.internal.fromShortcut = false
            }


            filterProgressHide()

        }
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os hor\u00e1rios.")

        // saves the selected line
        presenter.linha = line
        // Code mode shows the line's value in the panel title, and name mode shows its text.
        findViewById<FilterPanelView>(R.id.sogal_panel_linha).update(if (presenter.tipo.value == "0") presenter.linha.value else presenter.linha.text)

        // The horarios request starts only inside this callback, so the job is assigned there
        // rather than here.
        retrieveShare(app.currentCompany.name,"COM", {
            // call main method
            job = presenter.retrieveHorarios()
        } )


    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "SogalActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.sogal_panel_linha).back()
            toastyShow("n", "<strong>sem hor\u00e1rios para esta linha dispon\u00edveis no momento.</strong>$message")
        }
        else {
            // 10000 is the request code that onActivityResult treats as a return from the times
            // screen.
            alreadyResumed = false
            startActivityForResult<SogalTimesActivity>(10000)
            progressHide(tag = "SogalActivity.updateHorarios.isEmpty")
        }
    }


}
