/*
 * Runs a three-step timetable lookup for the current company: it loads origins, then the
 * destinations for a chosen origin, then the schedules for a chosen destination, and finally opens
 * CaxienseTimesActivity. The activity reuses the presenter stored on app.currentCompany and
 * attaches itself to it. Each setup method starts a presenter retrieval and keeps the returned job
 * so the back key can cancel it. The update methods then rebuild the origin and destination panels
 * from the presenter's lists, passing an optional filtro map taken from the launching intent.
 */
package br.com.garnovio.japassou.empresas.caxiense

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.caxiense.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.caxiense.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.caxiense.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.activity_caxiense.*

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.startActivityForResult

class CaxienseActivity : CompanyBaseActivity() {

    /**
     * This instance is replaced in onCreate by the presenter kept on the current company, so state
     * survives as long as the company object does.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_caxiense)

        setupToolbar(app.currentCompany)

        // The factory is passed to createPresenter, and the cast on the next line assumes the
        // stored presenter is a HorariosPresenter.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // SE for para chamada de filtro pre definido
        if (intent.getStringExtra("filter") != "{}") {
            // An extra of "{}" leaves filtro untouched, an empty string clears it to null, and any
            // other value is decoded as JSON into a String-to-String map.
            filtro = intent.getStringExtra("filter")!!.let {
                if (it == "") null else json.decodeFromString<Map<String, String>?>(it)
            }
        }
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupOrigens()
    }

    /*** life cycle ****************************************************************************/
    override fun onResume() {
        super.onResume()
        // Ads are set up once per flag cycle; updateHorarios resets the flag before opening the
        // times screen, so ads are set up again after returning.
        if (!alreadyResumed) {
            alreadyResumed = true
            val mAdView: AdView = findViewById(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
        super.onActivityResult(requestCode, resultCode, d)
        filterProgressHide()
        // Code 10000 is the times screen started by updateHorarios; returning from it drops the
        // filter and steps the destination panel back, while any other code reloads the origins.
        when (requestCode) {
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                caxiense_panel_destino.back()
            }
            else -> setupOrigens()
        }
    }

    override fun onBackPressed() {
        // Checks run in priority order: a visible progress cancels the running job, a filtered
        // destination panel steps the origin panel back, an open destination panel is closed, and
        // only otherwise does the activity handle back itself.
        if (main_progress.isShown) {
            progressHide()
            this.job.cancel()
        } else if (caxiense_panel_destino.isFiltered) {
            caxiense_panel_origem.back()
        } else if (caxiense_panel_destino.isOpened) {
            caxiense_panel_destino.close()
            caxiense_panel_origem.back()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Deletes every cache entry whose key begins with the company name plus an
                    // underscore, e.g. keys starting "X_" for a company named X; the title click
                    // afterwards reloads origins through the listener set in initViews.
                    CacheManager.delStartsWith(app.currentCompany.name+"_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        caxiense_panel_origem.performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                // Returning false here skips the superclass call at the end of the method.
                toastyShow("i", "Em breve...")
                return false
            }
            R.id.menu_action_www -> startWebActivity(
                app.currentCompany.name.tuc(), app.currentCompany.url
            )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        this.presenter.detachView()
        super.onDestroy()
    }

    /*** inits ********************************************************************************/
    private fun initViews() {
        // A tap on the origin title resets the whole flow: it clears the filter, closes the
        // destinations and fetches origins again.
        caxiense_panel_origem.onTitleClickListener(View.OnClickListener {
            filtro = null
            caxiense_panel_destino.close()
            caxiense_panel_origem.back()
            setupOrigens()
        })
        caxiense_panel_destino.onTitleClickListener(View.OnClickListener {
            caxiense_panel_destino.back()
        })
    }

    /*** rotinas para atualizacao de dados assincronamente *************************************/
    private fun setupOrigens() {
        progressShow()
        // The job is kept so onBackPressed can cancel it while progress is shown.
        this.job = presenter.retrieveOrigens()
    }

    override fun updateOrigens(message: String) {
        // caso a lista de origens retorne vazia
        if (presenter.origens.isEmpty()) {
            filterProgressHide()
            toastyShow("n","<strong>sem origens disponíveis no momento.</strong>" + message)
        } else {
            caxiense_panel_origem.listAdapter(OrigensAdapter(presenter.origens) {
                setupDestinos(it)
            }, filtro)
            filterProgressHide()
        }
    }

    private fun setupDestinos(source: City) {
        filterProgressShow()
        // The chosen origin is set on the presenter before the destinations retrieval starts.
        presenter.origem = source
        caxiense_panel_origem.update(presenter.origem.text)
        this.job = presenter.retrieveDestinos()
    }

    override fun updateDestinos(message: String) {
        // caso a lista de destinos retorne vazia
        if (presenter.destinos.isEmpty()) {
            filterProgressHide()
            caxiense_panel_destino.close()
            toastyShow("n","<strong>sem destinos para esta origem no momento.</strong>" + message)
        } else {
            caxiense_panel_destino.open()
            caxiense_panel_destino.listAdapter(DestinosAdapter(presenter.destinos) {
                setupHorarios(it)
            }, filtro)
            filterProgressHide()
        }
    }

    private fun setupHorarios(city: City) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.destino = city
        caxiense_panel_destino.update(presenter.destino.text)
        // The schedules are fetched only inside the retrieveShare callback, which is given the
        // company name and "COM".
        retrieveShare(app.currentCompany.name, "COM") {
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        // caso a lista de horarios retorne vazia
        if (presenter.horarios.isEmpty()) {
            progressHide(null, "CaxienseActivity.updateHorarios.isEmpty")
            caxiense_panel_destino.back()
            toastyShow("n","<strong>sem horários para este destino no momento.</strong>" + message)
        } else {
            // The flag is cleared before leaving so onResume sets up the ads again on return.
            alreadyResumed = false
            startActivityForResult<CaxienseTimesActivity>(10000)
            progressHide(null, "CaxienseActivity.updateHorarios.isEmpty")
        }
    }

} // end CaxienseActivity
