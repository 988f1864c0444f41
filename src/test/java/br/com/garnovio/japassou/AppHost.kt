package br.com.garnovio.japassou

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import br.com.garnovio.japassou.intro.IntroActivity
import kotlinx.android.synthetic.main.activity_main3.*
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.fail
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.squareup.picasso.PicassoProvider
import server.StandInServer
import java.io.File
import java.time.Duration

/**
 * Does the host's part for tests and the start command: serves every outside host through the
 * stand-in server, runs the main looper as time passes, and starts the activities the app asks for,
 * as Android would.
 */
object AppHost {

    /**
     * Starts the stand-in server with its data as the data file has it, and creates the manifest's
     * library providers as Android does when the process starts (Robolectric leaves them out).
     */
    fun serve() {
        StandInServer.stop()
        StandInServer.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A new process starts with FileProvider's cache of roots empty (each test has its own folders).
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // Nor has it EventBus subscribers: the screens that earlier tests left started are still registered.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets [ms] of the main looper's time pass, running what falls due. */
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper (and lets the app's background threads work) until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until the loading cover (main_progress) of [view]'s screen has left, as a person waits to touch it. */
    fun uncovered(view: View, timeoutMs: Long = 20_000) =
            waitFor("the loading cover to leave", timeoutMs) { view.rootView.findViewById<View>(R.id.main_progress)?.isShown != true }

    /** Starts [cls] with [intent] as Android would: created, started, resumed and visible. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val i = (intent ?: Intent()).setClass(RuntimeEnvironment.getApplication(), cls)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Waits until [from] (or the application) starts an activity, and starts it. */
    fun follow(from: Activity, timeoutMs: Long = 20_000): Activity {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}", timeoutMs) {
            next = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Starts the launcher, goes through the intro (terms ticked), picks "passenger" and waits for the company list. */
    fun mainScreen(): MainActivity3 {
        var next = follow(launch(SplashActivity::class.java))
        if (next is IntroActivity) {
            val intro = next
            val accept = { intro.findViewById<CheckBox>(R.id.slide_accept) }
            waitFor("the terms slide") { accept()?.isShown == true || button(intro.window.decorView, "PRÓXIMO") != null }
            while (accept()?.isShown != true) {
                button(intro.window.decorView, "PRÓXIMO")!!.performClick()
                idle(500)
            }
            accept().performClick()
            waitFor("the done button") { button(intro.window.decorView, "CONCLUIR") != null }
            button(intro.window.decorView, "CONCLUIR")!!.performClick()
            next = follow(intro)
        }
        val main = next as MainActivity3
        val passenger = { ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.findViewById<View>(R.id.usertype_passenger) }.firstOrNull() }
        waitFor("the user-type dialog") { passenger() != null }
        passenger()!!.performClick()
        waitFor("the company list") { (main.main_companies_list.adapter?.itemCount ?: 0) > 1 }
        return main
    }

    /** The shown button of [view]'s tree whose text is [text]. */
    fun button(view: View, text: String): Button? = when {
        view is Button && view.isShown && view.text.toString().equals(text, true) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { button(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The texts a person sees on [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Lays [view] out on a phone-wide screen [height] pixels high. */
    fun lay(view: View, height: Int = 1920) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /** The first row of [list] (scrolling through it, laid out) that [match] takes. */
    fun row(list: RecyclerView, match: (View) -> Boolean): View? {
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position)
            lay(list)
            for (i in 0 until list.childCount) if (match(list.getChildAt(i))) return list.getChildAt(i)
        }
        return null
    }

    /** Clicks the first view under [view] (itself included) that takes clicks. */
    fun clickIn(view: View) {
        fun find(v: View): View? = when {
            v.hasOnClickListeners() -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        (find(view) ?: throw AssertionError("nothing to click in ${texts(view)}")).performClick()
        idle(100)
    }

    /** The Google map of [activity]'s map fragment [id], once it is handed out. */
    fun map(activity: Activity, id: Int = R.id.location_map): GoogleMap {
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Lays [activity] out on a phone-sized screen and saves what it draws as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        lay(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A person sees the screen once its animations have ended: the first draw starts the layout
        // animations, which the paused clock would never end, so they are cleared and it is drawn again.
        clearAnimations(root)
        lay(root)
        bitmap.eraseColor(0)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun clearAnimations(view: View) {
        view.clearAnimation()
        if (view is ViewGroup) (0 until view.childCount).forEach { clearAnimations(view.getChildAt(it)) }
    }
}
