/*
 * Shows a help screen: after setting up the toolbar it shows a progress message, passes the
 * ROOT_BASE string to openUrl on the IO dispatcher, and renders the returned text as HTML in
 * faq_info before hiding the progress.
 */
package br.com.garnovio.japassou

import android.os.Bundle
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.openUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.sufficientlysecure.htmltextview.HtmlTextView

class FAQActivity : AppParentCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        setupToolbar(title = R.string.app_title.asString(), subtitle = "", icon = R.drawable.ic_help_outline_white_24dp)

        progressShow("Aguarde...")
        launch(Dispatchers.Main) {
            // withContext suspends the Main coroutine until openUrl returns, so setHtml and
            // progressHide run on the UI thread only once the text is in hand.
            val txt = withContext(Dispatchers.IO) { "${app.firebase.ROOT_BASE}".openUrl() }.trimStart(*charArrayOf()).trimEnd(*charArrayOf())
            findViewById<HtmlTextView>(R.id.faq_info).setHtml(txt)
            progressHide()
        }
    }
}
