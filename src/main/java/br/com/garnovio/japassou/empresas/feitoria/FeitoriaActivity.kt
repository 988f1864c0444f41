/*
 * Shows a company's bus lines in a filter panel, then loads the timetable for the line the user
 * picks and opens a timetable screen. A shared presenter runs the background loads, and the
 * activity keeps the returned job so it can cancel it. The results arrive through the updateLinhas
 * and updateHorarios overrides. The inherited filtro map is set from the launching intent. It is
 * passed to the panel when lines are listed and is cleared whenever the panel is reset.
 */
package br.com.garnovio.japassou.empresas.feitoria

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.feitoria.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.feitoria.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

import br.com.garnovio.japassou.data.db.CacheManager

class FeitoriaActivity : CompanyBaseActivity() {
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feitoria)
        setupToolbar(app.currentCompany)

        // The presenter built by the lambda replaces the field's initial instance, and the cast
        // assumes this company's presenter is a HorariosPresenter.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter

        presenter.attachActivity(this as BaseViewActivity)

        // A "{}" extra leaves filtro unchanged and an empty string clears it. Any other value is
        // decoded as a JSON map of string keys to string values.
        if (intent.getStringExtra("filter") != "{}") {
            val filter = intent.getStringExtra("filter")!!
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }

        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupLinhas()
    }

    override fun onResume() {
        super.onResume()
        // The flag makes ads load once, and updateHorarios resets it before opening the timetable
        // screen so ads load again on return.
        if (!alreadyResumed) {
            alreadyResumed = true
            val adv = this@FeitoriaActivity.findViewById<AdView>(R.id.main_adview)
            setupAds(adv)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        // Request code 10000 is the timetable screen launched in updateHorarios. Coming back from
        // it resets the shortcut flag and filter and steps the panel back, while any other result
        // reloads the lines.
        if (requestCode != 10000) setupLinhas()
        else {
            app.internal.fromShortcut = false
            filtro = null
            this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).back()
        }
    }

    override fun onBackPressed() {
        val pr = findViewById<RelativeLayout>(R.id.main_progress)
        // A visible progress overlay means a load is running, so Back cancels that job instead of
        // leaving the screen.
        if (pr.isShown) {
            progressHide()
            job.cancel()
        } else {
            // A filtered panel is stepped back first, so only a second Back leaves the activity.
            if (findViewById<FilterPanelView>(R.id.feitoria_panel_linha).isFiltered) findViewById<FilterPanelView>(R.id.feitoria_panel_linha).back()
            else super.onBackPressed()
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
                    // Removes every cache entry whose key starts with the company name plus "_".
                    // The title click then resets the filter and reloads the lines through the
                    // listener set in initViews.
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).performTitleClick()
                    }
                }
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns false without passing the item on to the superclass handler.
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
        this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).onTitleClickListener(View.OnClickListener {
            filtro = null
            this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).back()
            setupLinhas()
        })
    }

    private fun setupLinhas() {
        progressShow()
        // The job is kept so onBackPressed can cancel this load.
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas dispon\u00edveis no momento.</strong>" + message)
        } else {
            // Tapping a row in the adapter calls setupHorarios for that line, and the current
            // filtro is handed to the panel.
            this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).listAdapter(LinhasAdapter(presenter.linhas, { line: Line -> setupHorarios(line) }), filtro)
            filterProgressHide()
        }
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os hor\u00e1rios.")
        // The presenter needs the selected line before retrieveHorarios runs.
        presenter.linha = line
        findViewById<FilterPanelView>(R.id.feitoria_panel_linha).update(presenter.linha.text)
        // The timetable fetch only starts inside the retrieveShare callback, and its job replaces
        // the lines job.
        retrieveShare(app.currentCompany.name, "COM") { job = presenter.retrieveHorarios() }
    }

    override fun updateHorarios(message: String) {
        if (presenter.horarios.isEmpty()) {
            // With no timetables, the panel steps back so the user can pick another line.
            progressHide(tag = "FeitoriaActivity.updateHorarios.isEmpty")
            this@FeitoriaActivity.findViewById<FilterPanelView>(R.id.feitoria_panel_linha).back()
            toastyShow("n", "<strong>sem hor\u00e1rios para esta linha no momento.</strong>" + message)
        } else {
            alreadyResumed = false
            startActivityForResult<FeitoriaTimesActivity>(10000)
            progressHide(tag = "FeitoriaActivity.updateHorarios.isEmpty")
        }
    }

}
