/*
 * Shows the about screen: sets the toolbar title, a fixed version subtitle and an icon, then
 * renders the bundled about.html asset as HTML text.
 */
package br.com.garnovio.japassou

import android.os.Bundle
import br.com.garnovio.japassou.extensions.asString
import org.sufficientlysecure.htmltextview.HtmlTextView

class AboutActivity : AppParentCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The toolbar itself keeps its default value
        setupToolbar(
            title = R.string.app_title.asString(),
            subtitle = "<i>METROPOLITANO</i> :: v" + "3.0.7",
            icon = R.drawable.ic_about_white_24dp
        )

        // Reads the whole asset into one string; use closes the reader even if reading throws.
        val input = assets.open("about.html").bufferedReader().use { it.readText() }
        findViewById<HtmlTextView>(R.id.about_info).setHtml(input)
    }
}
