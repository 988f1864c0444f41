/*
 * Shows the privacy policy. On creation it shows a progress message, reads
 * app.firebase.ROOT_PRIVACY through openUrl on the IO dispatcher, and parses the result as a JSON
 * string with Gson. It then renders that string as HTML in the privacy view and hides the progress
 * message back on the main thread.
 */
package br.com.garnovio.japassou

import android.os.Bundle
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.openUrl
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.sufficientlysecure.htmltextview.HtmlTextView

class PrivacyActivity : AppParentCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        setupToolbar(null, R.string.app_title.asString(), "<i>METROPOLITANO</i>", R.drawable.ic_privacy_white_24dp)
        progressShow("Obtendo as políticas, aguarde...")
        launch (Dispatchers.Main) {
            val privacy = withContext(Dispatchers.IO) {
                app.firebase.ROOT_PRIVACY.openUrl()
            }
            // Firebase's REST answer is the document as a JSON string.
            Gson().fromJson(privacy, String::class.java).orEmpty().let {
                // orEmpty turns a null parse result, such as from an empty body, into an empty
                // string, so setHtml still runs and the view is cleared.
                findViewById<HtmlTextView>(R.id.privacy_info).setHtml(it)
            }
            progressHide()
        }
    }
}
