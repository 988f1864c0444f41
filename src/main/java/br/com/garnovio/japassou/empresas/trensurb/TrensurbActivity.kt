/*
 * Shows the current operating status of the Trensurb line and opens a station finder from the map
 * menu entry. onCreate gets a HorariosPresenter from the current company, attaches this activity
 * to it, and calls setupInfo. setupInfo shows a progress overlay and stores the presenter's job so
 * that a back press can cancel it. updateInfo fills the screen from presenter.info and hides the
 * overlay. updateStations checks the location permission before opening TrensurbFindActivity.
 */
package br.com.garnovio.japassou.empresas.trensurb

import android.Manifest
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.trensurb.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import com.google.android.gms.ads.AdView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class TrensurbActivity : CompanyBaseActivity() {

    /**
     * Starts as a fresh presenter so the field is never null before onCreate replaces it with the
     * company's shared instance.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trensurb)
        setupToolbar(app.currentCompany)
        // The factory only matters if the company has no presenter yet, and pres() is then cast,
        // so the company's presenter must be a HorariosPresenter or the cast throws.
        app.currentCompany.createPresenter { HorariosPresenter() }
        presenter =  app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this as BaseViewActivity)
        initMessages(app.currentCompany.name.tlc())
        // método principal
        setupInfo()
    }

    override fun onResume() {
        super.onResume()

        val mAdView = findViewById<AdView>(R.id.main_adview)

        setupAds(mAdView)
    }

    override fun onBackPressed() {
        val progress = findViewById<RelativeLayout>(R.id.main_progress)
        // While the progress overlay is visible, back hides it and cancels the job stored by
        // setupInfo instead of leaving the screen.
        if (progress.isShown) {
            progressHide()
            job.cancel()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.company_menu, menu)
        val show_map = menu.findItem(R.id.menu_action_map) as MenuItem
        // This screen turns on the map entry, whose selection calls retrieveStations.
        show_map.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Runs off the main thread and removes every cache key prefixed with the
                    // company name and an underscore, so a name of "Trensurb" clears keys starting
                    // with "Trensurb_". The view work then returns to the UI thread, and setupInfo
                    // fetches fresh data.
                    CacheManager.delStartsWith(app.currentCompany.name + "_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        setupInfo()
                    }
                }
            }

            R.id.menu_action_www -> {
                startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)
            }

            R.id.menu_action_contact -> {
                toastyShow("i","Em breve...")
                // Returns false here without calling super, unlike the other entries.
                return false
            }

            R.id.menu_action_map -> {
                presenter.retrieveStations()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    // chama o presenter para recuperar as infos
    fun setupInfo() {
        progressShow()
        // Keeping the job lets onBackPressed cancel this request.
        job = presenter.retrieveInfo()
    }

    override fun updateInfo(message: String) {
        // Red is applied first as the default, and only a status of exactly 1 switches it to
        // green.
        findViewById<LinearLayout>(R.id.trensurb_info_container).
                setBackgroundResource(R.drawable.ic_circle_red)

        if (presenter.info.statusSituacaoOperacional == 1)
            findViewById<LinearLayout>(R.id.trensurb_info_container).
                    setBackgroundResource(R.drawable.ic_circle_green)

        val atualizado = "Atualizado em <strong>${presenter.info.consultaData}</strong> " +
                "às <strong>${presenter.info.consultaHora}</strong>"

        findViewById<TextView>(R.id.trensurb_operacao).text = presenter.info.descricaoSituacaoOperacional
        findViewById<TextView>(R.id.trensurb_atualizado).text = atualizado.asHtml()
        findViewById<TextView>(R.id.trensurb_motivo).hide()

        // parcial ou paralisada
        if (presenter.info.statusSituacaoOperacional > 1) {
            // Each segment becomes one HTML line, so two segments give two "station ---- station"
            // lines.
            var trechos = StringBuilder()
            presenter.info.trechos.forEach { t ->
                // montar o texto abaixo para cada trecho
                trechos.append("${t.estacao1} ---- ${t.estacao2}<br>")
            }

            // Stays empty when there is no forecast, so the message ends after the train interval.
            var previsao = ""
            if (presenter.info.temPrevisaoNormalizacao)
                previsao = "<strong>Previsão de retorno</strong><br>" +
                        "${presenter.info.horarioPrevisaoNormalizacao}<br><br>"

            findViewById<TextView>(R.id.trensurb_motivo).show()
            findViewById<TextView>(R.id.trensurb_motivo).text =
                ("Operação com <strong>${presenter.info.tipo.tuc()}</strong> em função de " +
                        "<strong>${presenter.info.motivo.tuc()}</strong><br><br>" +
                        "<strong>Trecho(s)</strong><br>$trechos<br><br>" +
                        "<strong>Intervalo entre trens</strong><br>${presenter.info.intervaloEntreTrens}min<br><br>" +
                        "$previsao").asHtml()

            progressHide()
            // Returns early so the interval views are not touched while the line is not running
            // normally.
            return
        }

        // normal
        if (presenter.info.intervalos.isNotEmpty()) {
            var i: String = ""
            var v: String = ""
            findViewById<TextView>(R.id.trensurb_intervalos).show()
            findViewById<TextView>(R.id.trensurb_intervalos_ida).show()
            findViewById<TextView>(R.id.trensurb_intervalos_volta).show()

            // Index 0 fills the outbound text, and each later index overwrites the return text.
            // With three entries, index 2 wins and index 1 is lost.
            presenter.info.intervalos.forEachIndexed { index, it ->
                // 0 -> ida, demais -> volta
                if (index == 0)
                    i = "${it.estacaoPartida} <strong>></strong> ${it.estacaoChegada} ---- ${it.intervalo}min"
                else
                    v = "${it.estacaoPartida} <strong>></strong> ${it.estacaoChegada} ---- ${it.intervalo}min"
            }

            findViewById<TextView>(R.id.trensurb_intervalos_ida).text = i.asHtml()
            findViewById<TextView>(R.id.trensurb_intervalos_volta).text = v.asHtml()
        }

        progressHide()
    }

    override fun updateStations(message: String) {
        // Without fine location permission it only asks for it. The callback reacts just to a
        // permanent denial, by pointing to settings, so after a grant the finder opens on the next
        // map selection.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, permanentlyDenied ->
                val msg = "Olá!" +
                        "\n\nO App precisa da permissão de uso do GPS para utilizar esta funcionalidade." +
                        "\n\nVá nas configurações e abilite esta permissão."
                if (permanentlyDenied) showSettingsDialog(msg)
            }
        else startActivity<TrensurbFindActivity>()
    }
}
