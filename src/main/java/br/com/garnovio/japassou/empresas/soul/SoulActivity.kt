/*
 * Walks the user through a chain of timetable filters for the current company: direction, then
 * line, then day, then the times screen. Each step stores the chosen item on the shared presenter,
 * updates that panel's title and starts a presenter retrieval whose job is kept in job. The
 * presenter answers through the matching update method, which fills the next FilterPanelView with
 * an adapter whose click callback starts the following step. Empty results step the previous panel
 * back and show a toast, while back presses and title clicks unwind the panels in reverse order.
 */
package br.com.garnovio.japassou.empresas.soul

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.soul.adapters.DiasAdapter
import br.com.garnovio.japassou.empresas.soul.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.soul.adapters.SentidosAdapter
import br.com.garnovio.japassou.empresas.soul.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Direction
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView
import com.google.android.gms.ads.AdView
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class SoulActivity : CompanyBaseActivity() {

    /**
     * Placeholder instance; onCreate replaces it with the presenter held by the current company,
     * so the state survives across activity instances that share that company.
     */
    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_soul)

        setupToolbar(app!!.currentCompany)

        // The factory lambda is handed to createPresenter; pres() then returns the company's
        // presenter, and the cast throws if that presenter is not a HorariosPresenter.
        app!!.currentCompany.createPresenter { HorariosPresenter() }

        presenter = app!!.currentCompany.pres() as HorariosPresenter

        presenter.attachActivity(this) // Bind the View to the Presenter.

        // A "{}" extra leaves filtro untouched and an empty string sets it to null; any other text
        // is decoded as a string-to-string JSON map that every adapter later receives.
        if (intent.getStringExtra("filter") != "{}") {
            val filterText = intent.getStringExtra("filter")!!
            val filter = if (filterText != "") {
                json.decodeFromString<Map<String, String>?>(filterText)
            } else null
            filtro = filter
        }

        initViews()

        initMessages(app!!.currentCompany.name.tlc())

        setupSentidos()
    }

    override fun onResume() {
        super.onResume()
        // alreadyResumed limits ad setup to the first resume; updateHorarios sets it back to false
        // before opening the times screen, so ads are set up again when that screen returns.
        if (!alreadyResumed) {
            alreadyResumed = true
            val view = findViewById<AdView>(R.id.main_adview)
            setupAds(view)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()
        // 10000 is the request code updateHorarios uses for SoulTimesActivity. Returning from it
        // clears the shortcut flag and filtro and steps the day panel back for a new choice, while
        // any other result reloads the directions from scratch.
        if (requestCode != 10000) {
            setupSentidos()
        } else {
            app!!.internal.fromShortcut = false
            filtro = null
            findViewById<FilterPanelView>(R.id.soul_panel_dia).back()
        }
    }

    override fun onBackPressed() {
        val progressBar = findViewById<RelativeLayout>(R.id.main_progress)
        // While the full-screen progress overlay is visible, back only hides it and cancels the
        // pending retrieval instead of navigating.
        if (progressBar.isShown) {
            progressHide()

            job.cancel()

            return
        }
        when {
            findViewById<FilterPanelView>(R.id.soul_panel_dia).isFiltered ->
                findViewById<FilterPanelView>(R.id.soul_panel_dia).back()
            findViewById<FilterPanelView>(R.id.soul_panel_dia).isOpened -> {
                findViewById<FilterPanelView>(R.id.soul_panel_dia).close()
                findViewById<FilterPanelView>(R.id.soul_panel_linha).back()
            }
            findViewById<FilterPanelView>(R.id.soul_panel_linha).isOpened -> {
                findViewById<FilterPanelView>(R.id.soul_panel_linha).close()
                findViewById<FilterPanelView>(R.id.soul_panel_sentido).back()
            }
            else -> {
                super.onBackPressed()
                return
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        val ticket = menu.findItem(R.id.menu_action_ticket)
        ticket.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")

                // Cache entries whose keys start with the company name plus "_" are deleted off
                // the main thread. The UI block then clicks the direction title, which clears
                // filtro, closes the lower panels and reloads directions.
                doAsync {
                    CacheManager.delStartsWith(app!!.currentCompany.name + "_")

                    uiThread {
                        progressHide()

                        toastyShow("s", "Cache limpo.")

                        findViewById<FilterPanelView>(R.id.soul_panel_sentido).performTitleClick()
                    }
                }

                // Returns the superclass result rather than true, even though the click was
                // handled here.
                super.onOptionsItemSelected(item)
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                false
            }
            R.id.menu_action_www -> {
                startWebActivity(app!!.currentCompany.name.tuc(), app!!.currentCompany.url)
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * View
     */
    private fun initViews() {
        // Clicking the direction title resets the whole chain, dropping filtro so the reloaded
        // lists are not filtered by the incoming extra.
        findViewById<FilterPanelView>(R.id.soul_panel_sentido).onTitleClickListener(View.OnClickListener {
            filtro = null
            findViewById<FilterPanelView>(R.id.soul_panel_linha).close()
            findViewById<FilterPanelView>(R.id.soul_panel_dia).close()
            findViewById<FilterPanelView>(R.id.soul_panel_sentido).back()
            setupSentidos()
        })

        findViewById<FilterPanelView>(R.id.soul_panel_linha).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.soul_panel_dia).close()
            findViewById<FilterPanelView>(R.id.soul_panel_linha).back()
        })

        findViewById<FilterPanelView>(R.id.soul_panel_dia).onTitleClickListener(View.OnClickListener {
            findViewById<FilterPanelView>(R.id.soul_panel_dia).back()
        })
    }

    /**
     * Setup
     */
    private fun setupSentidos() {
        progressShow()
        job = presenter.retrieveSentidos()
    }

    override fun updateSentidos(message: String) {
        // With no directions there is nothing to choose, so only the progress is hidden and the
        // presenter's message is appended to the toast.
        if (presenter.sentidos.isEmpty()) {
            filterProgressHide()
            toastyShow("n",
                       "<strong>sem sentidos disponíveis no momento.</strong>" + message
            )
            return
        }
        // Selecting a direction in the adapter calls setupLinhas, continuing the chain.
        findViewById<FilterPanelView>(R.id.soul_panel_sentido).listAdapter(
            SentidosAdapter(presenter.sentidos) { setupLinhas(it) }, filtro
        )
        filterProgressHide()
    }

    /**
     * Same pattern as setupDias: record the choice, show its text as the panel title, and keep the
     * job so back can cancel it.
     */
    private fun setupLinhas(direction: Direction) {
        filterProgressShow()
        // SENTIDO
        presenter.sentido = direction
        findViewById<FilterPanelView>(R.id.soul_panel_sentido).update(
            presenter.sentido.text
        )
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            // The direction panel steps back so the user can pick another direction.
            findViewById<FilterPanelView>(R.id.soul_panel_sentido).back()
            toastyShow("n",
                       "<strong>sem linhas para este sentido no momento.</strong>" + message
            )
            return
        }
        findViewById<FilterPanelView>(R.id.soul_panel_linha).open()
        findViewById<FilterPanelView>(R.id.soul_panel_linha).listAdapter(
            LinhasAdapter(presenter.linhas) { setupDias(it) }, filtro
        )
        filterProgressHide()
    }

    private fun setupDias(line: Line) {
        filterProgressShow()
        // LINHA
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.soul_panel_linha).update(
            presenter.linha.text
        )
        job = presenter.retrieveDias()
    }

    override fun updateDias(message: String) {
        if (presenter.dias.isEmpty()) {
            filterProgressHide()
            // The line panel steps back so another line can be chosen.
            findViewById<FilterPanelView>(R.id.soul_panel_linha).back()
            toastyShow("n",
                       "<strong>sem dias para este sentido no momento.</strong>" + message
            )
            return
        }
        findViewById<FilterPanelView>(R.id.soul_panel_dia).open()
        findViewById<FilterPanelView>(R.id.soul_panel_dia).listAdapter(
            DiasAdapter(presenter.dias) { setupHorarios(it) }, filtro
        )
        filterProgressHide()
    }

    private fun setupHorarios(day: Day) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")

        presenter.dia = day
        // DIA SEMANA
        findViewById<FilterPanelView>(R.id.soul_panel_dia).update(
            when (presenter.dia.value) {
                "1" -> "ÚTEIS"
                "2" -> "SÁBADOS"
                "3" -> "DOMINGOS"
                else -> "TODOS"
            }
        )

        // Times are fetched only from inside the retrieveShare callback, so that call completes
        // before retrieveHorarios runs.
        retrieveShare(app!!.currentCompany.name, "COM") {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "SoulActivity.updateHorarios.isEmpty")
            findViewById<FilterPanelView>(R.id.soul_panel_dia).back()
            toastyShow("n",
                       "<strong>sem horários disponíveis no momento.</strong>" + message
            )
            return
        }
        alreadyResumed = false
        // The 10_000 request code is what onActivityResult checks to reset the filter chain on
        // return.
        startActivityForResult<SoulTimesActivity>(10_000)
        progressHide(tag = "SoulActivity.updateHorarios.isEmpty")
    }
}
