/*
 * Runs a three-step drill-down for the current company: service types, then lines of a chosen
 * type, then the schedule of a chosen line. Each step shows progress and starts a presenter
 * retrieval, storing its job. The presenter's results come back through updateTipos, updateLinhas
 * and updateHorarios, which fill the two panels with adapters. A pre-selection map in filtro comes
 * from the intent or defaults to listing by code, and it is narrowed as steps complete. Schedules
 * open VisateTimesActivity under request code 10000, and onActivityResult handles the return.
 */
package br.com.garnovio.japassou.empresas.visate

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.empresas.visate.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.visate.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.visate.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.android.synthetic.main.activity_visate.*

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class VisateActivity: CompanyBaseActivity() {

    /**
     * This instance is replaced in onCreate by the one the current company holds, so the presenter
     * and its loaded data come from the company.
     */
    private var presenter = HorariosPresenter()

    /**
     * "*" means no letter filter; otherwise it holds one of presenter.letters, and only lines
     * whose text starts with it are listed.
     */
    var filterLinha = "*"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_visate)

        setupToolbar(app.currentCompany)
        app.currentCompany.createPresenter { HorariosPresenter() }

        // The cast throws ClassCastException if pres() returns a different presenter type.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // Attaching comes before setupTipos at the end of onCreate, which starts the first
        // retrieval.
        presenter.attachActivity(this)

        // An intent without a "filter" extra fails at the !! below; "{}" leaves filtro as it was,
        // and "" sets it to null.
        if (intent.getStringExtra("filter") != "{}")
        filtro = intent.getStringExtra("filter")!!.let { if (it == "") null else json.decodeFromString<Map<String,String>?>(it) }

        // Without a filter, start listing by code
        if (filtro.isNullOrEmpty()) {
            // A tipo value of "0" is what updateLinhas treats as by-code mode.
            filtro = mutableMapOf("tipo" to json.encodeToString(Base("0", "POR CÓDIGO")))
            app.internal.fromShortcut = true
        }

        initViews()

        initMessages(app.currentCompany.name.tlc())
        setupTipos()

    }

    override fun onResume() {
        super.onResume()
        // Ads are set up once per flag reset; updateHorarios clears the flag before opening the
        // times screen.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(findViewById(R.id.main_adview))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {

        super.onActivityResult(requestCode, resultCode, d)

        filterProgressHide()

        when (requestCode) {
            // 10000 is the times screen started in updateHorarios; returning from it drops the
            // filter and steps the line panel back, while any other request reloads the types.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                visate_panel_linha.back()
            }
            else ->
                setupTipos()
        }
    }

    override fun onBackPressed() {

        // Back first cancels a running retrieval, then closes an open line panel, and only then
        // leaves the activity.
        if (main_progress.isShown) {
            progressHide()
            job.cancel()
        } else if (visate_panel_linha.isOpened) {
            visate_panel_linha.close()
            visate_panel_tipo.back()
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
            R.id.menu_action_www -> {
                this.startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)

            }
            R.id.menu_action_contact -> {
                startActivity<VisateWhatsappActivity>()
            }
            // Removes every cache entry keyed with this company's name plus "_" off the UI thread,
            // then restores the default filter if empty and replays a type-title click.
            R.id.menu_action_cache -> {

                progressShow("Aguarde, limpando cache.")

                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")

                    uiThread {

                        progressHide()
                        this@VisateActivity.toastyShow("s", "Cache limpo.")
                        if (filtro.isNullOrEmpty()) {
                            filtro = mutableMapOf("tipo" to json.encodeToString(Base("0", "POR CÓDIGO")))
                            app.internal.fromShortcut = true
                        }

                        visate_panel_tipo.performTitleClick()

                    }

                }

            }
        }

        // The base result is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {

        presenter.detachView()

        super.onDestroy()

    }

    private fun initViews() {

        // Tapping the type title discards any pre-selection and restarts from the type list.
        visate_panel_tipo.onTitleClickListener(View.OnClickListener { _ ->
            filtro = null

            visate_panel_linha.close()
            visate_panel_tipo.back()

            setupTipos()
        })

        visate_panel_linha.onTitleClickListener(View.OnClickListener { _ -> visate_panel_linha.back() })

    }

    private fun setupTipos() {
        progressShow()

        // The job is kept so onBackPressed can cancel it.
        job = presenter.retrieveTipos()
    }

    override fun updateTipos(message: String) {

        if (presenter.tipos.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem tipo até o momento.</strong>$message")
            return
        }

        // filtro goes with the adapter to the panel.
        visate_panel_tipo.listAdapter(TiposAdapter(presenter.tipos) { base ->
            setupLinhas(base)
        }, filtro)

        filterProgressHide()

    }

    private fun setupLinhas(search: Base) {
        filterProgressShow()

        // Must be set before retrieveLinhas, since updateLinhas reads presenter.tipo.
        presenter.tipo = search

        visate_panel_tipo.update(presenter.tipo.text)

        job = presenter.retrieveLinhas()

    }

    override fun updateLinhas(message: String) {

        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            visate_panel_tipo.back()
            toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>$message")
            return
        }

        // Keeps the chosen letter only while it is still offered, e.g. "B" with letters ["A","C"]
        // becomes "A".
        filterLinha = if (presenter.letters.contains(filterLinha)) filterLinha else presenter.letters.first()

        if (presenter.tipo.value == "0") {
            visate_panel_linha.title = "CÓDIGO"
            visate_panel_linha.useLetters = false
        } else {
            visate_panel_linha.title = "LINHA"
            visate_panel_linha.useLetters = true
            // A letter tap re-runs this method on the already loaded linhas, without a new
            // retrieval.
            visate_panel_linha.setLettersAdapter(AlphabetAdapter(presenter.letters) {letter ->
                filterLinha = letter
                updateLinhas()
            })
            visate_panel_linha.lettersSmoothScrollTo(filterLinha)
        }

        visate_panel_linha.open()

        // With filterLinha "A", a line whose text is "ALVORADA" is kept and "BELA" is dropped; in
        // code mode all lines pass.
        visate_panel_linha.listAdapter(LinhasAdapter(presenter.linhas.filter {
            if (presenter.tipo.value == "0" || filterLinha == "*") {
                true
            } else {
                it.text.startsWith(filterLinha)
            }
        }.toMutableList()) { linha ->
            setupHorarios(linha)
        }, filtro)

        // A single-entry filter is the type pre-selection alone, so "tipo" is removed and
        // fromShortcut is cleared.
        if (filtro != null && filtro!!.size == 1) {
            filtro = filtro!! - "tipo"
            app.internal.fromShortcut = false
        }

        filterProgressHide()

    }

    private fun setupHorarios(search: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")

        presenter.linha = search

        // In code mode the panel shows the line id, otherwise its text.
        visate_panel_linha.update(if (presenter.tipo.value == "0") presenter.linha.id else presenter.linha.text)

        retrieveShare(app.currentCompany.name, "CON") {
            // Schedules are requested only inside the retrieveShare callback.
            job = presenter.retrieveHorarios()
        }

    }

    override fun updateHorarios(message: String) {

        if (presenter.horarios.isEmpty()) {
            progressHide(null, "VisateActivity.updateHorarios.isEmpty")
            visate_panel_linha.back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            return
        }

        // Clearing the flag makes onResume set up ads again after the times screen closes.
        alreadyResumed = false

        // Request code 10000 is the one onActivityResult checks.
        startActivityForResult<VisateTimesActivity>(10000)

        progressHide(null, "VisateActivity.updateHorarios.isEmpty")

    }

}
