/*
 * Drives a three-step timetable lookup for the current company: the user picks a day, then a line,
 * and the times then open in RealTimesActivity. Each step shows a progress indicator and asks the
 * shared HorariosPresenter to load its dias, linhas or horarios list. The presenter then calls
 * back updateDias, updateLinhas or updateHorarios, which either fill a panel adapter or show a
 * notice and step the panel back. The job of the latest retrieval is kept so Back can cancel it,
 * and an optional filter map from the intent is passed to every panel adapter as filtro.
 */
package br.com.garnovio.japassou.empresas.real

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.real.adapters.DiasAdapter
import br.com.garnovio.japassou.empresas.real.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.real.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.activity_real.*
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class RealActivity : CompanyBaseActivity() {

    /**
     * Placeholder only: onCreate replaces it with the presenter held by the current company.
     */
    private var presenter = HorariosPresenter()

    /**
     * "*" keeps every line, "#" keeps lines starting with a digit, and any other value is a
     * case-insensitive prefix set by tapping a letter.
     */
    var filterLinha = "*"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real)
        setupToolbar(app.currentCompany)
        // The presenter is obtained through the company object rather than kept from the field
        // initializer, and attachActivity runs before setupDias starts the first retrieval.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)
        // "{}" leaves filtro as it was, an empty string clears it, and any other value is decoded
        // as a JSON string map.
        if (intent.getStringExtra("filter") != "{}") {
            val filter = intent.getStringExtra("filter")!!
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupDias()
    }

    override fun onResume() {
        super.onResume()
        // Ads are set up once per visit; updateHorarios resets the flag before opening the times
        // screen, so they are set up again after returning.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(main_adview)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()
        // 10000 is the request code used by updateHorarios. Coming back from the times screen
        // clears the shortcut flag and the filter and returns to the line list, while any other
        // result reloads the days.
        if (requestCode == 10000) {
            app.internal.fromShortcut = false
            filtro = null
            real_panel_linha.back()
        } else
            setupDias()
    }

    override fun onBackPressed() {
        // Back first cancels a running load, then clears a letter filter, then closes the line
        // panel to show the days, and only then leaves the screen.
        when {
            main_progress.isShown -> {
                progressHide()
                job.cancel()
            }
            real_panel_linha.isFiltered -> real_panel_linha.back()
            real_panel_linha.isOpened -> {
                real_panel_linha.close()
                real_panel_dia.back()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        menu.findItem(R.id.menu_action_ticket).isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // Deletes every cache key prefixed with the company name and "_" off the UI
                // thread. Clicking the day title afterwards clears filtro and reloads the days.
                doAsync {
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        real_panel_dia.performTitleClick()
                    }
                }
            }

            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns false without reaching super.
                return false
            }

            R.id.menu_action_www -> {
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }


    private fun initViews() {

        // setup dia
        real_panel_dia.onTitleClickListener(View.OnClickListener {
            // The day title acts as a reset: the filter is dropped, the line panel is closed and
            // the days are fetched again.
            filtro = null
            real_panel_linha.close()
            real_panel_dia.back()
            setupDias()
        })

        //setup linha
        real_panel_linha.onTitleClickListener(View.OnClickListener { real_panel_linha.back() })
    }

    //region DIAS

    private fun setupDias() {
        progressShow()
        job = presenter.retrieveDias()
    }

    override fun updateDias(message: String) {
        if (presenter.dias.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem dias disponíveis para o momento.</strong>" + message)
        } else {
            // Choosing a day passes it to setupLinhas, which starts the line retrieval.
            real_panel_dia.listAdapter(DiasAdapter(presenter.dias) { d -> setupLinhas(d) }, filtro)
            filterProgressHide()
        }
    }

    //endregion

    //region LINHAS

    private fun setupLinhas(day: Day) {
        filterProgressShow()
        presenter.dia = day
        real_panel_dia.update(Days.get(presenter.dia.text))
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            real_panel_dia.back()
            toastyShow("n", "<strong>sem linhas disponíveis para este dia no momento.</strong>" + message)
        } else {
            real_panel_linha.open()
            // A letter tap only stores filterLinha and rebuilds this list from presenter.linhas,
            // without a new fetch.
            real_panel_linha.setLettersAdapter(AlphabetAdapter(presenter.letters) { l -> filterLinha = l; updateLinhas() })
            real_panel_linha.lettersSmoothScrollTo(filterLinha)
            real_panel_linha.listAdapter(LinhasAdapter(presenter.linhas.filter {
                when (filterLinha) {
                    "*" -> true
                    "#" -> (it.text[0].toInt() in 48..57)
                    else -> it.text.tlc().startsWith(filterLinha.tlc())
                }
            }.toMutableList()) { l ->
                setupHorarios(l)
            }, filtro)
            filterProgressHide()
        }
    }

    //endregion

    //region HORARIOS

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        real_panel_linha.update(presenter.linha.text)
        // The times are requested only inside the retrieveShare callback, after the call for this
        // company with "COM".
        retrieveShare(app.currentCompany.name, "COM") {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "RealActivity.updateHorarios.isEmpty")
            real_panel_linha.back()
            toastyShow("n", "<strong>sem horários disponíveis para esta linha no momento.</strong>" + message)
        } else {
            alreadyResumed = false
            // The times screen reads its data from the presenter, and its result comes back to
            // onActivityResult with code 10000.
            startActivityForResult<RealTimesActivity>(10000)
            progressHide(tag = "RealActivity.updateHorarios.isEmpty")
        }
    }

    //endregion

}
