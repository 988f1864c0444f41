package br.com.garnovio.japassou

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.intro.IntroActivity
import kotlinx.android.synthetic.main.activity_main3.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (README): boots the app from its launcher within JPApplication, with the
 * stand-in server serving every outside host, follows the activities it starts as Android would,
 * prints the texts of each screen and saves a screenshot of it under target/screens; then opens each
 * company from the main screen's list, its screenshot taken once its loading cover has left (a
 * company whose cover stays counts as not opened).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = File("target/screens")

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName}: " + AppHost.texts(activity).joinToString(" | "))
        AppHost.screenshot(activity, File(screens, "$name.png"))
    }

    private fun click(activity: Activity, text: String) {
        AppHost.waitFor("a button '$text'") { find(activity.window.decorView, text) != null }
        find(activity.window.decorView, text)!!.performClick()
    }

    private fun find(view: View, text: String): View? = when {
        view is Button && view.isShown && view.text.toString().equals(text, true) -> view
        view is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    @Test
    fun start() {
        AppHost.serve()
        val splash = AppHost.launch(SplashActivity::class.java)
        show(splash, "01-splash")
        var next = AppHost.follow(splash)
        if (next is IntroActivity) {
            show(next, "02-intro")
            val intro = next
            AppHost.waitFor("the terms slide") {
                intro.findViewById<CheckBox>(R.id.slide_accept)?.isShown == true || find(intro.window.decorView, "PRÓXIMO") != null
            }
            while (intro.findViewById<CheckBox>(R.id.slide_accept)?.isShown != true) {
                click(intro, "PRÓXIMO")
                AppHost.idle(500)
            }
            intro.findViewById<CheckBox>(R.id.slide_accept).performClick()
            show(intro, "03-intro-terms")
            click(intro, "CONCLUIR")
            next = AppHost.follow(intro)
        }
        val main = next as MainActivity3
        AppHost.waitFor("the user-type dialog") { passenger() != null }
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("== dialog: " + AppHost.texts(dialog.window!!.decorView).joinToString(" | "))
        }
        show(main, "04-main-user-type")
        passenger()!!.performClick()
        AppHost.waitFor("the company list") { (main.main_companies_list.adapter?.itemCount ?: 0) > 1 }
        show(main, "05-main")
        println("companies: " + App().companies.joinToString { it.name })

        val failed = mutableListOf<String>()
        for (company in App().companies.map { it.name }) {
            try {
                findRow(main.main_companies_list, company).findViewById<View>(R.id.companyrow_back).performClick()
                val screen = AppHost.follow(main)
                // A second, on the clock and for the screen's calls to the server, then its cover must leave.
                repeat(20) { AppHost.idle(); Thread.sleep(50) }
                AppHost.uncovered(screen.window.decorView)
                show(screen, "company-" + company.replace(Regex("[^A-Za-z]"), ""))
                screen.finish()
                AppHost.idle(200)
            } catch (e: Throwable) {
                failed += "$company: $e"
                e.printStackTrace()
            }
        }
        println("companies that did not open: $failed")
        assertTrue("companies that did not open: $failed", failed.isEmpty())
    }

    private fun passenger(): View? = ShadowDialog.getShownDialogs()
            .filter { it.isShowing }.mapNotNull { it.findViewById<View>(R.id.usertype_passenger) }.firstOrNull()

    private fun findRow(list: RecyclerView, name: String): View =
            AppHost.row(list) { row -> AppHost.texts(row).any { it.equals(name, true) } } ?: throw AssertionError("no row for $name")
}
