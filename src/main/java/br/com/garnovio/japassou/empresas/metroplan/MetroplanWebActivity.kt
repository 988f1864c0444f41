/*
 * Shows a web page whose address comes from the launching intent, with a company-specific ad
 * banner and a progress overlay that follows page loading. onCreate only reads the extras and
 * shows the overlay. The first onResume builds the web view from a stub inside a posted block and
 * loads the address, while every resume swaps in a fresh banner. Pause, resume and destroy reach
 * the web view only once it exists. The page callbacks hide or show the overlay, and the back key
 * steps back through web history before it dismisses the overlay.
 */
package br.com.garnovio.japassou.empresas.metroplan

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewStub
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.tuc
import com.google.android.gms.ads.AdView
import im.delight.android.webview.AdvancedWebView

class MetroplanWebActivity : CompanyBaseActivity() , AdvancedWebView.Listener{
    lateinit var webview: AdvancedWebView
    var empresa: String = ""
    var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metroplan_web)

        // Missing extras become empty strings, so both fields are never null when they reach the
        // web view setup.
        empresa = intent.getStringExtra("empresa").orEmpty()
        url = intent.getStringExtra("url").orEmpty()

        setupToolbar(app.currentCompany,"","Horários")

        // The overlay stays up until a page callback or the error path in onResume hides it.
        progressShow()

    }

    override fun onResume() {
        super.onResume()
        app.setupInterstitialAd()
        // each company has its own ad banner layout
        val view = when (app.currentCompany.name.tuc()) {
            "TRENSURB" -> layoutInflater.inflate(R.layout.app_adview_cmt, null)
            "VIAMAO"-> layoutInflater.inflate(R.layout.app_adview_viamao, null)
            "VICASA"-> layoutInflater.inflate(R.layout.app_adview_vicasa, null)
            "VISATE"-> layoutInflater.inflate(R.layout.app_adview_visate, null)
            "CMT"-> layoutInflater.inflate(R.layout.app_adview_cmt, null)
            "REAL"-> layoutInflater.inflate(R.layout.app_adview_real, null)
            "SOUL"-> layoutInflater.inflate(R.layout.app_adview_soul, null)
            "SOGAL"-> layoutInflater.inflate(R.layout.app_adview_sogal, null)
            "SOGIL"-> layoutInflater.inflate(R.layout.app_adview_sogil, null)
            "VIMSA"-> layoutInflater.inflate(R.layout.app_adview_vimsa, null)
            "RODOVIÁRIA POA"-> layoutInflater.inflate(R.layout.app_adview_veppo, null)
            "WENDLING"-> layoutInflater.inflate(R.layout.app_adview_wendling, null)
            "LEOPOLDENSE"-> layoutInflater.inflate(R.layout.app_adview_leopoldense, null)
            "FEITORIA"-> layoutInflater.inflate(R.layout.app_adview_feitoria, null)
            "VIANOVA"-> layoutInflater.inflate(R.layout.app_adview_vianova, null)
            "CAIENSE"-> layoutInflater.inflate(R.layout.app_adview_caiense, null)
            "SINOSCAP"-> layoutInflater.inflate(R.layout.app_adview_sinoscap, null)
            "HAMBURGUESA"-> layoutInflater.inflate(R.layout.app_adview_hamburguesa, null)
            "CATSUL"-> layoutInflater.inflate(R.layout.app_adview_catsul, null)
            "SOCALTUR"-> layoutInflater.inflate(R.layout.app_adview_socaltur, null)
            "TRANSBUS"-> layoutInflater.inflate(R.layout.app_adview_transbus, null)
            "TRANSCAL"-> layoutInflater.inflate(R.layout.app_adview_transcal, null)
            "STADTBUS"-> layoutInflater.inflate(R.layout.app_adview_stadtbus, null)
            "GUAIBA"-> layoutInflater.inflate(R.layout.app_adview_guaiba, null)
            else -> layoutInflater.inflate(R.layout.app_adview, null)
        }
        // The container is cleared first because each resume inflates a new banner, so repeated
        // resumes do not stack banners.
        findViewById<LinearLayout>(R.id.metroplan_web_adview).removeAllViews()
        findViewById<LinearLayout>(R.id.metroplan_web_adview).addView(view)

        // The AdView is looked up only after the banner has been attached, so an AdView inside the
        // new banner can be found.
        val adview = findViewById<AdView>(R.id.main_adview)
        setupAds(adview)

        // This resumes the web view on later resumes; on the first resume it is skipped, and the
        // posted block below creates the view.
        if (::webview.isInitialized) webview.onResume()
        findViewById<LinearLayout>(R.id.metroplan_webview_container).post {
            // A ViewStub can be inflated only once, so this returns if an earlier posted block has
            // already created the web view.
            if (::webview.isInitialized) return@post
            try {
                // The cast throws if the stub's layout is not an AdvancedWebView, and the catch
                // below handles it like any other setup failure.
                webview = findViewById<ViewStub>(R.id.metroplan_stub).inflate() as AdvancedWebView
                webview.setBackgroundResource(R.drawable.ic_background_panel_rounded)
                webview.webViewClient = WebViewClient()
                webview.settings.apply {
                    builtInZoomControls = true
                    supportZoom()
                    javaScriptEnabled = true
                }

                // Registering this activity as the listener sends the page events to the callbacks
                // below, which drive the overlay.
                webview.setListener(this, this)
                webview.loadUrl(url)

            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                // No page callback will arrive after a failed setup, so the overlay has to be
                // hidden here.
                progressHide()
                toastyShow("w","Dificuldades em acessar o site, tente mais tarde.")
            }
        }
    }

    override fun onPause() {
        // The guard covers leaving before the posted block has run, when no web view exists yet.
        if (::webview.isInitialized) webview.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        if (::webview.isInitialized) webview.onDestroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // A back press is handled in this order: web history first, then a visible overlay, and
        // only then the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::webview.isInitialized && webview.canGoBack()) {
                webview.goBack()
                return true
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val progress = findViewById<RelativeLayout>(R.id.main_progress)
            // isShown is true only when the overlay and all its ancestors are visible.
            if (progress.isShown) {
                progressHide()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

        /**
         * Errors also hide the overlay so that a failed load does not leave it spinning.
         */
        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            progressHide()
    }

    override fun onPageFinished(url: String?) {
        progressHide()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        progressShow()
    }

    override fun onExternalPageRequest(url: String?) {

    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {

    }
}
