/*
 * Lists a company's lines in a filter panel, and when a line is chosen, loads its times and opens
 * LeopoldenseTimesActivity. The HorariosPresenter held by the current company runs the loads and
 * attaches this activity, which supplies updateLinhas and updateHorarios. Each started load's job
 * is kept so the back button can cancel it. A filter from the intent is applied to the list, and
 * coming back from the times screen clears it. The menu clears this company's cache entries, opens
 * its website, or shows a placeholder message.
 */
package br.com.garnovio.japassou.empresas.leopoldense

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.leopoldense.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.leopoldense.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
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

class LeopoldenseActivity : CompanyBaseActivity() {

    /**
     * This default is replaced in onCreate by the company's presenter, so it is only in use before
     * then.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leopoldense)
        setupToolbar(app.currentCompany)
        // The cast on the next line assumes the company's presenter is a HorariosPresenter, and
        // any other type throws ClassCastException.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // A "{}" filter leaves filtro as it is, an empty string clears it, and any other value is
        // decoded from JSON.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = if (intent.getStringExtra("filter")!!.isEmpty()) null else json.decodeFromString(intent.getStringExtra("filter")!!)
        }

        initViews()
        initMessages(tlc(app.currentCompany.name))
        setupLinhas()
    }

    override fun onResume() {
        super.onResume()

        // Ads are set up only once while alreadyResumed stays true; updateHorarios clears the flag
        // before opening the times screen.
        if (!this.alreadyResumed) {
            this.alreadyResumed = true
            (findViewById<AdView>(R.id.main_adview)).let {
                setupAds(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()

        // 10000 is the request code updateHorarios uses for LeopoldenseTimesActivity. Returning
        // from it clears the shortcut flag and the filter and steps the panel back. Any other code
        // reloads the lines.
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                findViewById<FilterPanelView>(R.id.leopoldense_panel_linha).back()

            }
            else -> {
                setupLinhas()
            }
        }
    }

    override fun onBackPressed() {
        // Back first cancels a running load while the progress overlay shows, then steps a
        // filtered panel back, and only otherwise leaves the screen.
        when {
            findViewById<RelativeLayout>(R.id.main_progress).isShown -> {
                progressHide()
                job.cancel()
            }
            findViewById<FilterPanelView>(R.id.leopoldense_panel_linha).isFiltered -> findViewById<FilterPanelView>(R.id.leopoldense_panel_linha).back()
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when(id){
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // Deletion runs off the UI thread. The title click afterwards fires the initViews
                // listener, which clears the filter and reloads the lines.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha)).performTitleClick()
                    }
                }
            }
            R.id.menu_action_www -> startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returning false here skips the superclass handling that the other items reach.
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter drops its view before the activity is torn down.
        presenter.detachView()

        super.onDestroy()
    }

    private fun initViews() {
        (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha))
            .onTitleClickListener(
                View.OnClickListener {
                    // A title click resets the panel to the unfiltered list and fetches the lines
                    // again.
                    filtro = null
                    (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha)).back()
                    (setupLinhas())
                }
            )
    }

    private fun setupLinhas() {
        filterProgressShow()
        // The job is kept so that onBackPressed can cancel this load.
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        // An empty list shows a toast with message appended. Otherwise the panel gets an adapter
        // whose item clicks call setupHorarios, with the current filtro applied.
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>$message")
        } else {
            (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha))
                .listAdapter(
                    LinhasAdapter(presenter.linhas, ::setupHorarios),
                    filtro
                )

            filterProgressHide()
        }
    }

    private fun setupHorarios(linha: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")

        // The chosen line is stored on the presenter first; the panel title is then read back from
        // presenter.linha.
        presenter.linha = linha
        (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha)).update(presenter.linha.text)

        // The times load starts only inside the retrieveShare callback, which is called with the
        // company name and "COM".
        retrieveShare(app.currentCompany.name, "COM") {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        // When no times come back, the panel steps back to the list and a toast is shown with
        // message appended.
        if (presenter.horarios.isEmpty()) {
            progressHide(null, "LeopoldenseActivity.updateHorarios.isEmpty")
            (findViewById<FilterPanelView>(R.id.leopoldense_panel_linha)).back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
        } else {
            // Cleared so that onResume sets up the ads again when this activity returns to the
            // front.
            alreadyResumed = false
            this.startActivityForResult<LeopoldenseTimesActivity>(10000)
            progressHide(null, "LeopoldenseActivity.updateHorarios.isEmpty")
        }
    }
}
