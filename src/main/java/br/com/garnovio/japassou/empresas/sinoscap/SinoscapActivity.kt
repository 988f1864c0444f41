/*
 * Activity that lists a company's lines from the presenter and opens the chosen line's file in an
 * outside viewer. onCreate takes the presenter held by app.currentCompany, reads an optional JSON
 * filter from the intent and asks for lines; the presenter answers through updateLinhas, and after
 * a line is picked, through updateHorarios. The shared job field holds the running presenter work
 * so back can cancel it. Request code 10000 links the viewer launch to deleting the file on
 * return.
 */
package br.com.garnovio.japassou.empresas.sinoscap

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
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.sinoscap.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.sinoscap.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line

import com.google.android.gms.ads.AdView

import java.io.File

import kotlinx.android.synthetic.main.activity_sinoscap.*
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SinoscapActivity : CompanyBaseActivity() {

    private var presenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sinoscap)
        setupToolbar(app.currentCompany)

        // The field's first presenter is replaced by the one pres() returns; the cast fails if
        // that is not a HorariosPresenter.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this as BaseViewActivity)

        // "{}" leaves filtro as it was, an empty string clears it, and any other text is decoded
        // as a string map.
        if (intent.getStringExtra("filter") != "{}"){
            val filter = intent.getStringExtra("filter")!!
            filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
        }
        initViews()
        initMessages(tlc(app.currentCompany.name))
        setupLinhas()
    }

    override fun onResume() {
        super.onResume()
        // Ads are set up once per visit; updateHorarios resets the flag so they are set up again
        // after the viewer returns.
        if (!alreadyResumed) {
            alreadyResumed = true
            val mAdView = findViewById<AdView>(R.id.main_adview)
            setupAds(mAdView)
        }
    }

    override fun onBackPressed() {
        // Order matters: a visible progress cancels the running job first, then a filtered panel
        // steps back, and only then does the activity close.
        when {
            main_progress.isShown -> {
                progressHide()
                job.cancel()
            }
            sinoscap_panel_linha.isFiltered -> sinoscap_panel_linha.back()
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_www -> startWebActivity(tuc(app.currentCompany.name), app.currentCompany.url)
            R.id.menu_action_contact -> {
                // Returning false here skips the super call below.
                toastyShow("i", "Em breve...")
                return false
            }
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                // Cache removal runs off the main thread and drops every key starting with the
                // company name plus "_". For example, a company named abc loses abc_ entries. The
                // title click then reloads the lines.
                doAsync {
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        sinoscap_panel_linha.performTitleClick()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The file is deleted whatever the result code, so each view downloads it again.
        if (requestCode == 10000) {
            File(presenter.horariosPath).delete()
        }
    }

    private fun initViews() {
        // Title click clears the filter, leaves the line view and reloads the full list.
        sinoscap_panel_linha.onTitleClickListener(View.OnClickListener {
            filtro = null
            sinoscap_panel_linha.back()
            setupLinhas()
        })
    }

    private fun setupLinhas() {
        progressShow()
        job = presenter.retrieveLinhas()
    }

    override fun updateLinhas(message: String) {
        // An empty list shows only the message and leaves the panel's adapter unchanged.
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            toastyShow("n", "<strong>sem linhas disponíveis no momento.</strong>$message")
            return
        }
        sinoscap_panel_linha.listAdapter(
                adapter = LinhasAdapter(presenter.linhas) { setupHorarios(it) },
                filter = filtro
        )
        filterProgressHide()
    }

    private fun setupHorarios(line: Line) {
        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = line
        sinoscap_panel_linha.update(tuc(presenter.linha.text))

        // Without the permission, the download is not started; if the user denied it for good,
        // settings open, otherwise they must tap the line again.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { always, never ->
                if (never) {
                    openSettings()
                } else {
                    filterProgressHide()
                    Toast.makeText(this, "Tente novamente", Toast.LENGTH_LONG).apply {
                        show()
                    }
                }
            }
            return
        }

        // The job is stored so back can cancel it while progress is shown.
        retrieveShare(app.currentCompany.name, "COM") { job = presenter.retrieveHorarios() }
    }

    override fun updateHorarios(message: String) {
        // An empty path means the presenter has no file for this line.
        if (presenter.horariosPath.isEmpty()) {
            progressHide(tag = "SinoscapActivity.updateHorarios.isEmpty")
            sinoscap_panel_linha.back()
            toastyShow("n", "<strong>sem horários para esta linha no momento.</strong>$message")
            return
        }

        alreadyResumed = false
        var intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val file = File(presenter.horariosPath)
            val uri = FileProvider.getUriForFile(this, "br.com.garnovio.japassou.provider", file)
            intent.data = uri
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        } else {
            intent.setDataAndType(Uri.fromFile(File(presenter.horariosPath)), "application/pdf")
            intent = Intent.createChooser(intent, "Abrir arquivo")
        }
        startActivityForResult(intent, 10000)
        progressHide(tag = "SinoscapActivity.updateHorarios")
    }
}
