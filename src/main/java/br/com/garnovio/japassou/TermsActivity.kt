/*
 * Shows a progress message and downloads the terms from app.firebase.ROOT_TERMS on the IO
 * dispatcher. It then decodes the body with Gson and renders it as HTML before hiding the
 * progress.
 */
package br.com.garnovio.japassou

import android.os.Bundle

import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.openUrl
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_terms.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TermsActivity : AppParentCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_terms)
    setupToolbar(null, R.string.app_title.asString(), "<i>METROPOLITANO</i>", R.drawable.ic_terms_white_24dp)
    progressShow("Obtendo os termos, aguarde...")
    launch(Dispatchers.Main) {
      val terms = withContext(Dispatchers.IO) { app.firebase.ROOT_TERMS.openUrl() }
      // Firebase's REST answer is the document as a JSON string.
      .let { Gson().fromJson(it, String::class.java).orEmpty() }
      // This runs back on Main, so the view is updated on the UI thread. A JSON null reaches it as
      // an empty string through orEmpty.
      terms_info.setHtml(terms)
      progressHide()
    }
  }

}
