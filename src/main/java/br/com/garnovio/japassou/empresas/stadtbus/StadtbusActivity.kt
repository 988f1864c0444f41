/*
 * Drives a three-step drill-down over the presenter's data: cities, then lines for the chosen
 * city, then times for the chosen line, which are shown in StadtbusTimesActivity. Each setup step
 * shows a progress indicator, records the chosen item on the presenter and stores the returned
 * job; the matching update override then reads the presenter's list and either fills a
 * FilterPanelView or steps back with a toast. The filtro map taken from the intent goes to both
 * panel adapters, and it is cleared when the times screen returns or the city title is tapped.
 */
package br.com.garnovio.japassou.empresas.stadtbus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.stadtbus.adapters.CidadesAdapter
import br.com.garnovio.japassou.empresas.stadtbus.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.stadtbus.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView
import br.com.garnovio.japassou.data.db.CacheManager

import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class StadtbusActivity : CompanyBaseActivity() {
    /**
     * Placeholder instance; onCreate replaces it with the presenter held by the current company.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stadtbus)
        setupToolbar(app.currentCompany)

        app.currentCompany.createPresenter {
            HorariosPresenter()
        }
        // The cast throws ClassCastException if the company holds a presenter of another type, so
        // the lambda above must build a HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // An extra of "{}" skips decoding and leaves filtro as it was; an empty string sets it to
        // null; any other text is decoded, so {"a":"b"} becomes a one-entry map a to b.
        if (intent.getStringExtra("filter") != "{}")
            filtro = intent.getStringExtra("filter")!!.let { if (it != "") json.decodeFromString<Map<String, String>?>(it) else null }

        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupCidades()
    }

    override fun onResume() {
        super.onResume()

        // The flag limits ad setup to the first resume; updateHorarios clears it before opening
        // the times screen, so ads are set up again when this activity resumes.
        if (!alreadyResumed) {
            alreadyResumed = true

            val mAdView = findViewById<AdView>(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()

        // 10000 is the request code used by updateHorarios. Any other code reloads the cities from
        // the start.
        when (requestCode) {
            // back from StadtbusTimesActivity
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).back()
            }
            else ->
                setupCidades()
        }
    }

    override fun onBackPressed() {
        val progress = findViewById<RelativeLayout>(R.id.main_progress)
        // The order of checks decides what Back undoes: a running load is cancelled first, then a
        // filtered line list, then the open line panel together with the city panel.
        when {
            progress.isShown -> {
                progressHide(tag = "StadtbusActivity.onBackPressed")
                job.cancel()
            }
            findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).isFiltered -> findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).back()
            findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).isOpened -> {
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).close()
                findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).back()
            }
            else ->
                super.onBackPressed()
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
                    // Deletes every cached entry whose key starts with the company name followed
                    // by an underscore.
                    CacheManager.delStartsWith(app.currentCompany.name + "_")

                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // Simulating a title tap runs the listener set in initViews, which clears
                        // the filter and reloads the cities.
                        findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).performTitleClick()
                    }
                }
            }

            R.id.menu_action_contact ->
                startActivity<StadtbusContactActivity>()
            R.id.menu_action_www ->
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
        }//when

        // The super result is returned for every item, including the three handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the presenter no longer points at this activity.
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        // Tapping the city title resets the whole drill-down: the filter is dropped, the line
        // panel closed and the cities fetched again.
        findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).onTitleClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                filtro = null
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).close()
                findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).back()
                setupCidades()
            }
        })
        findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).onTitleClickListener(object : View.OnClickListener {
            override fun onClick(view: View) { findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).back() }
        })
    }

    private fun setupCidades() {
        progressShow()
        // Keeping the job lets onBackPressed cancel this load while the progress view is shown.
        job = presenter.retrieveCidades()
    }

    override fun updateCidades(message: String) {
        when {
            // With no cities the panel is left untouched, and the message from the presenter is
            // appended after the bold text.
            presenter.cidades.isEmpty() -> {
                filterProgressHide("StadtbusActivity.updateCidades.isEmpty")
                toastyShow("n", "<strong>sem cidades disponíveis no momento.</strong>$message")
            }

            else -> {
                // Selecting a city in this adapter calls setupLinhas with it.
                findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).listAdapter(
                    CidadesAdapter(presenter.cidades) { city -> setupLinhas(city) },
                    filtro
                )
                filterProgressHide("StadtbusActivity.updateCidades")
            }
        }//when
    }

    private fun setupLinhas(city: City) {
        filterProgressShow()
        // The chosen city is stored on the presenter before retrieveLinhas runs.
        presenter.cidade = city
        findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).update(presenter.cidade.text)
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        when {
            presenter.linhas.isEmpty() -> {
                filterProgressHide()
                // With no lines the city panel steps back so another city can be chosen.
                findViewById<FilterPanelView>(R.id.stadtbus_panel_cidade).back()
                toastyShow("n", "<strong>sem linhas disponíveis para esta cidade.</strong>$message")
            }

            else -> {
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).open()
                // Selecting a line calls setupHorarios; filtro is passed with the adapter here
                // too.
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).listAdapter(
                    LinhasAdapter(presenter.linhas) { line -> setupHorarios(line) },
                    filtro
                )
                filterProgressHide()
            }
        }//when
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).update(presenter.linha.text)
        // The times request is started only inside the retrieveShare callback, so job is assigned
        // only when that callback runs.
        retrieveShare(app.currentCompany.name, "CON") { job = presenter.retrieveHorarios() }
    }

    override fun updateHorarios(message: String) {
        when {
            presenter.horarios.isEmpty() -> {
                progressHide(tag = "StadtbusActivity.updateHorarios.isEmpty")
                // With no times the line panel steps back to the list of lines.
                findViewById<FilterPanelView>(R.id.stadtbus_panel_linha).back()
                toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            }

            else -> {
                alreadyResumed = false
                // The result comes back through onActivityResult with code 10000.
                startActivityForResult<StadtbusTimesActivity>(10000)
                progressHide(tag = "StadtbusActivity.updateHorarios")
            }
        }//when
    }
}
