/*
 * Shows the current company's page in a WebView, with a toolbar, a banner ad and a progress
 * overlay. onCreate prepares the interstitial ad, takes the company's presenter, builds the
 * toolbar and shows the progress overlay. Each onResume schedules a task 500 ms later that
 * inflates and loads the WebView only on the first run. The WebView's start, finish and error
 * callbacks drive the `started` counter, the overlay and the ad, and onKeyDown reads both to
 * decide what the back key does.
 */
package br.com.garnovio.japassou.empresas.veppo

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.veppo.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import com.google.android.gms.ads.AdView
import im.delight.android.webview.AdvancedWebView

/**
 * Activity com uma WebView que carrega a página da empresa atual.
 */
class VeppoInterActivity : AppParentCompatActivity(), AdvancedWebView.Listener {
    /**
     * Assigned only inside the delayed task in onResume, so every other use checks isInitialized,
     * because pause, destroy or key events can arrive before the 500 ms delay ends.
     */
    lateinit var webview: AdvancedWebView
    var empresa : String = ""
    var url : String = ""
    /**
     * Placeholder instance, replaced in onCreate by the current company's presenter.
     */
    private var presenter : HorariosPresenter = HorariosPresenter()
    /**
     * Net count of page loads: plus one per onPageStarted, minus one per onPageFinished; for
     * example start, start, finish leaves 1.
     */
    var started : Int = 0

    // region Activity Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veppo_inter)

        app.setupInterstitialAd()

        // The cast assumes the current company's presenter is a HorariosPresenter, and it sits
        // outside the try below.
        presenter = app.currentCompany.pres() as HorariosPresenter

        // If the presenter's text or value cannot be used, the exception is recorded and the
        // toolbar falls back to the company name with a fixed subtitle.
        try{
            setupToolbar(app.currentCompany, presenter.empresa.text.tuc(), presenter.empresa.value.tlc() )
        }catch ( ex : Exception){
            App().crashlytics.recordException(ex)
            setupToolbar(title = app.currentCompany.name.tuc(), subtitle = "Horários")
        }

        var adView = findViewById<AdView>(R.id.main_adview)
        setupAds(adView)

        // Stays visible until a page finishes or fails, or until the back key hides it.
        progressShow()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the WebView does not exist yet, so only later resumes reach it.
        if (::webview.isInitialized) webview.onResume()
        // A WebView é inflada com atraso a partir do ViewStub
        Handler().postDelayed({
            // Stops a second inflation, since onResume runs again after every pause and a ViewStub
            // can be inflated only once.
            if (::webview.isInitialized) return@postDelayed
            val view: View = (findViewById<View>(R.id.veppo_stub)
                as ViewStub).inflate()
            webview = view as AdvancedWebView
            webview.webViewClient = WebViewClient()
            val webSettings = webview.settings
            webSettings.javaScriptEnabled = true
            webSettings.builtInZoomControls = true
            webSettings.supportZoom()
            // Routes the page callbacks to the onPage* methods of this activity.
            webview.setListener(this,this)

            // Fixed fallback address, used when the presenter's empresa.value is empty; otherwise
            // that value is loaded.
            url = "https://en.wikipedia.org/wiki/HTTP_404"
            if(presenter.empresa.value != "" ){
                url = presenter.empresa.value
            }

            webview.loadUrl(url)
        },500)
    }

    override fun onPause() {
        if (::webview.isInitialized) webview.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        if (::webview.isInitialized) webview.onDestroy()
        super.onDestroy()
    }
    // endregion

    // region Functions
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Web history is stepped back only while no load is counted as pending (started <= 0).
            if (::webview.isInitialized && webview.canGoBack() && started <=0) {
                webview.goBack()
                return true
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // A visible progress overlay is dismissed by back instead of leaving the activity.
            if(findViewById<RelativeLayout>(R.id.main_progress).isShown){
                progressHide()
                return true
            }else
                return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }
    // endregion

    // region WebkitView Functions
    override fun onPageFinished(url: String?) {
        // Balances the increment in onPageStarted.
        started--
        progressHide()
        // The banner is hidden once a page finishes or fails and shown again while one loads.
        findViewById<AdView>(R.id.main_adview).hide()
    }

    /**
     * Hides the overlay but leaves `started` unchanged.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        progressHide()
        findViewById<AdView>(R.id.main_adview).hide()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        started++
        findViewById<AdView>(R.id.main_adview).show()
        progressShow()
    }
    /**
     * Download and external-page requests are ignored.
     */
    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }
    override fun onExternalPageRequest(url: String?) {
    }
    // endregion
}
