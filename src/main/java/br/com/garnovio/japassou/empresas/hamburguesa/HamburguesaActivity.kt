/*
 * Shows a company's lines and opens the schedule file for a chosen line in an external viewer.
 * onCreate attaches a presenter kept on the current company, reads an optional filter and starts
 * loading lines. The presenter reports back through updateLinhas and updateHorarios. Picking a
 * line checks the storage permission, then fetches the schedule file and opens it with request
 * code 10000. The shared job field holds the running presenter task so that a back press can
 * cancel it.
 */
package br.com.garnovio.japassou.empresas.hamburguesa

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.hamburguesa.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.hamburguesa.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line

import java.io.File

import kotlinx.android.synthetic.main.activity_hamburguesa.*
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HamburguesaActivity : CompanyBaseActivity() {

    /**
     * This default instance is replaced in onCreate by the company's presenter, so nothing should
     * use it before that.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hamburguesa)

        setupToolbar(app.currentCompany)

        app.currentCompany.createPresenter { HorariosPresenter() }

        // The cast requires the company's stored presenter to be a HorariosPresenter, which is
        // what the factory above builds.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // The presenter is attached before setupLinhas so that its callbacks reach this activity.
        presenter.attachActivity(this)

        // "{}" leaves filtro as it is, an empty string clears it, and any other value is decoded
        // as a JSON map.
        if (intent.getStringExtra("filter") != "{}") {
            val filter = intent.getStringExtra("filter")!!
            // An empty extra means no filter; otherwise it holds a JSON map
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }

        initViews()

        initMessages(app.currentCompany.let { it.name.tlc() })

        setupLinhas()
    }

    override fun onResume() {
        super.onResume()
        // Ads are set up only on the first resume. updateHorarios resets the flag before opening
        // the viewer, so they are set up again when the user comes back.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(this.main_adview)
        }
    }
    override fun onBackPressed() {
        // While the progress overlay is visible, back cancels the running task instead of leaving
        // the screen.
        if (main_progress.isShown) {
            progressHide()
            job.cancel()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filterProgressHide()
        when (requestCode) {
            // 10000 is the request code used when opening the schedule file. Coming back from it
            // clears the shortcut flag and the filter and steps the panel back. Any other result
            // reloads the lines.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                hamburguesa_panel_linha.back()
            }
            else -> setupLinhas()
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

                // All cache entries whose keys start with the company name plus "_" are deleted
                // off the main thread. The title click then runs the listener from initViews,
                // which reloads the lines.
                doAsync {
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        hamburguesa_panel_linha.performTitleClick()
                    }
                }
            }
            R.id.menu_action_www -> {
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            }
            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // This item returns false without calling super.
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is destroyed, so later callbacks do not
        // reach it.
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        // A title click drops the filter, returns the panel to its list and reloads from the
        // presenter.
        hamburguesa_panel_linha.onTitleClickListener(View.OnClickListener {
            filtro = null
            hamburguesa_panel_linha.back()
            setupLinhas()
        })
    }

    private fun setupLinhas() {
        progressShow()
        // The task is kept in job so that onBackPressed can cancel it.
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        when {
            presenter.linhas.isEmpty() -> {
                filterProgressHide()
                toastyShow("n", "<strong>sem linhas disponíveis.</strong>$message")
            }
            else -> {
                // A tap on an adapter row calls setupHorarios with that line. The current filtro
                // is handed to the panel along with the adapter.
                hamburguesa_panel_linha.listAdapter(
                    LinhasAdapter(presenter.linhas, { setupHorarios(it) }),
                    filtro
                )
                filterProgressHide()
            }
        }
    }

    private fun setupHorarios(linha: Line) {

        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = linha
        hamburguesa_panel_linha.update(presenter.linha.text.tuc())

        // Without the permission, the method asks for it and returns. The callback never resumes
        // the selection, so the user has to tap the line again.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { _, shouldOpenSettings ->
                when {
                    shouldOpenSettings -> {
                        openSettings()
                    }
                    else -> {
                        filterProgressHide()
                        Toast.makeText(this, "Tente novamente", Toast.LENGTH_LONG).show()
                    }
                }
            }
            return
        }
        retrieveShare(app.currentCompany.name, "COM") {
            // Only after retrieveShare runs its block is the schedule download started, and its
            // task is kept for cancellation.
            job = presenter.retrieveHorarios()
        }
    }

    override fun updateHorarios(message: String) {
        when {
            // An empty path means no schedule file was produced for this line.
            presenter.horariosPath.isEmpty() -> {
                progressHide(null, "HamburguesaActivity.updateHorarios.isEmpty")
                hamburguesa_panel_linha.back()
                toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            }
            else -> {
                alreadyResumed = false
                var pdfOpenIntent = Intent(Intent.ACTION_VIEW)

                // From API 24 on, the file is shared through FileProvider as a content URI with a
                // read grant. Older versions pass a file URI typed as PDF inside a chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val arquivo = File(presenter.horariosPath)
                    val uri = FileProvider.getUriForFile(this, "br.com.garnovio.japassou.provider", arquivo)
                    pdfOpenIntent.data = uri
                    pdfOpenIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    pdfOpenIntent.setDataAndType(Uri.fromFile(File(presenter.horariosPath)), "application/pdf")
                    pdfOpenIntent = Intent.createChooser(pdfOpenIntent, "Abrir arquivo")
                }
                startActivityForResult(pdfOpenIntent, 10000)
                progressHide(null, "HamburguesaActivity.updateHorarios")
            }
        }
    }
}
