/*
 * Runs the Transbus screen: it gets a HorariosPresenter from the current company through
 * createPresenter and pres(), attaches to it, and starts the line request. The presenter answers
 * through updateLinhas, which fills the filter panel with a LinhasAdapter. Picking a line stores
 * it on the presenter and, after retrieveShare, asks for its timetable. updateHorarios then either
 * reports that there is none or opens TransbusTimesActivity with request code 10000. The job field
 * holds the running request so the back key can cancel it, and filtro, taken from the "filter"
 * extra, is applied each time the list is rebuilt.
 */
package br.com.garnovio.japassou.empresas.transbus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.transbus.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.transbus.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.views.FilterPanelView
import com.google.android.gms.ads.AdView
import kotlinx.android.synthetic.main.activity_transbus.*
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

/**
 * Activity responsável pela empresa Transbus.
 */
class TransbusActivity : CompanyBaseActivity() {

  /**
   * Default instance only; onCreate replaces it with the company's presenter, and the cast there
   * throws ClassCastException if pres() holds another presenter type.
   */
  private var  presenter =  HorariosPresenter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_transbus)
    setupToolbar(app.currentCompany)

    app.currentCompany.createPresenter { HorariosPresenter() }
    presenter = app.currentCompany.pres() as HorariosPresenter
    presenter.attachActivity(this)

    // Filter
    if (intent.getStringExtra("filter") != "{}") {
      // Any value other than "{}" must be present, since !! throws on a missing extra; an empty
      // string clears the filter, and anything else is decoded as a JSON object of string pairs.
      val filter = intent.getStringExtra("filter")!!
      val s: Map<String, String>? = if(filter=="") null else json.decodeFromString(filter)
      filtro = s
    }

    initViews()
    initMessages(tlc(app.currentCompany.name))
    setupLinhas()
  }
  override fun onResume() {
    super.onResume()
    // Ads are set up only once per flag reset; updateHorarios clears the flag before opening the
    // timetable, so ads are set up again on return.
    if (!alreadyResumed) {
      alreadyResumed = true
      val mAdView = findViewById<AdView>(R.id.main_adview)
      setupAds(mAdView)
    }
  }
  override fun onActivityResult(requestCode: Int, resultCode: Int, d: Intent?) {
    super.onActivityResult(requestCode, resultCode, d)
    filterProgressHide()
    when(requestCode) {
      // 10000 is the request code updateHorarios uses for TransbusTimesActivity; returning from it
      // drops the shortcut mode and the filter, while any other result reloads the lines.
      10000 -> {
        // back on shortcuts
        app.internal.fromShortcut = false
        // clear filter
        filtro = null
        // back on linha list after horario
        transbus_panel_linha.back()
      }
      else       -> {
        // reload linha list
        setupLinhas()
      }
    }

  }
  /**
   * The back key first cancels a running request, then leaves the filtered panel state, and only
   * then closes the activity.
   */
  override fun onBackPressed() {
    // hide progressbar and cancel job
    if (main_progress.isShown) {
      progressHide(tag = "TransbusActivity.onBackPressed")
      job.cancel()
    } else if (transbus_panel_linha.isFiltered) {
      transbus_panel_linha.back()
    } else {
      super.onBackPressed()
    }
  }
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.company_menu, menu)
    return true
  }
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.menu_action_cache   -> {
        progressShow("Aguarde, limpando cache.")
        doAsync {
          // clear cache
          CacheManager.delStartsWith(app.currentCompany.name + "_")
          uiThread {
            progressHide()
            toastyShow("s", "Cache limpo.")
            // A title click reaches setupLinhas through the listener set in initViews, so the list
            // is fetched again after the cache is cleared.
            transbus_panel_linha.performTitleClick()
          }
        }
        // The menu returns at once while the deletion is still running in the background.
        super.onOptionsItemSelected(item)
      }
      R.id.menu_action_www     -> {
        startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
        super.onOptionsItemSelected(item)
      }
      R.id.menu_action_contact -> {
        toastyShow("i", "Em breve...")
        false
      }
      else                     -> super.onOptionsItemSelected(item)
    }
  }
  override fun onDestroy() {
    presenter.detachView()
    super.onDestroy()
  }
  private fun initViews() {
    transbus_panel_linha.onTitleClickListener(View.OnClickListener { setupLinhas() })
  }

  private fun setupLinhas() {
    progressShow()
    // The job is kept so onBackPressed can cancel it while the progress bar is shown.
    job = presenter.retrieveLinhas()
  }

  override fun updateLinhas(message:String) {
    if (presenter.linhas.isEmpty()) {
      filterProgressHide()
      transbus_panel_linha.back()
      toastyShow("n", "<strong>sem linhas\u0020disponíveis\u0020no\u0020momento.</strong>${message}")
    } else {
      // Each row click goes to setupHorarios, and the current filtro is applied to the new list.
      transbus_panel_linha.listAdapter(LinhasAdapter(presenter.linhas) { setupHorarios(it) }, filtro)
      filterProgressHide()
    }
  }


  private fun setupHorarios(line: Line) {
    filterProgressShow("Aguarde,<br>obtendo os horários.")
    presenter.linha=line
    transbus_panel_linha.update(presenter.linha.text)
    retrieveShare(app.currentCompany.name, "CON") {
      // The timetable request starts only inside the retrieveShare callback, after the line has
      // already been stored on the presenter.
      job = presenter.retrieveHorarios()
    }
  }

  override fun updateHorarios(message: String) {
    if (presenter.horarios.isEmpty()) {
      progressHide(tag="TransbusActivity.updateHorarios.isEmpty")
      transbus_panel_linha.back()
      toastyShow("n", "<strong>sem horários\u0020para\u0020esta\u0020linha\u0020no\u0020momento.</strong>${message}")
    } else {
      // Clearing the flag lets onResume set up the ads again when the timetable activity returns.
      alreadyResumed = false
      startActivityForResult<TransbusTimesActivity>(10000)
      progressHide(tag="TransbusActivity.updateHorarios")
    }
  }
}
