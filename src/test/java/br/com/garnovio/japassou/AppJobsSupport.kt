package br.com.garnovio.japassou

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.app.App
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Helpers of the app-wide job tests (AppJobsTest): the Firebase data, dialogs, lists and rows. */
object AppJobsSupport {

    private val changed = linkedMapOf<String, String>()

    /** Changes the stand-in Firebase tree through its REST API, as the console would ([restore] undoes it). */
    fun firebase(method: String, path: String, json: String? = null) {
        if (path !in changed) changed[path] = read(path)
        send(method, path, json)
    }

    /** Puts back the documents [firebase] changed (the server may be another test JVM's). */
    fun restore() {
        changed.entries.reversed().forEach { (path, old) -> runCatching { if (old == "null") send("DELETE", path) else send("PUT", path, old) } }
        changed.clear()
    }

    private fun send(method: String, path: String, json: String? = null) {
        val c = URL("https://app-data.example/pro/$path.json").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (json != null) {
            c.doOutput = true
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
        c.inputStream.use { it.readBytes() }
    }

    fun read(path: String): String = URL("https://app-data.example/pro/$path.json").readText()

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun texts(dialog: Dialog): List<String> = AppHost.texts(dialog.window!!.decorView)

    /** The showing dialog one of whose texts contains [text]. */
    fun dialog(text: String): Dialog {
        var found: Dialog? = null
        AppHost.waitFor("a dialog with '$text'") {
            found = dialogs().lastOrNull { d -> texts(d).any { it.contains(text) } }
            found != null
        }
        return found!!
    }

    /** Taps the button [text] of [dialog]; AppCompat's dialog hands the tap on through the main looper. */
    fun press(dialog: Dialog, text: String) {
        button(dialog, text).performClick()
        AppHost.idle()
    }

    fun button(dialog: Dialog, text: String): View =
            find(dialog.window!!.decorView) { it is Button && it.isShown && it.text.toString().equals(text, true) }
                    ?: throw AssertionError("no button '$text' in ${texts(dialog)}")

    fun buttons(dialog: Dialog): List<String> = all(dialog.window!!.decorView) { it is Button && it.isShown }
            .map { (it as Button).text.toString() }

    fun find(view: View, match: (View) -> Boolean): View? = all(view, match).firstOrNull()

    fun all(view: View, match: (View) -> Boolean): List<View> = when {
        match(view) -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), match) }
        else -> listOf()
    }

    /** Taps the entry [title] of the popup menu showing in its own window (AndroidX PopupMenu's list). */
    fun popupItem(title: String) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        for (root in views.filterIsInstance<View>().reversed()) {
            val list = find(root) { it is android.widget.ListView } as android.widget.ListView? ?: continue
            val position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == title } ?: continue
            list.performItemClick(null, position, list.adapter.getItemId(position))
            AppHost.idle()
            return
        }
        throw AssertionError("no popup entry '$title'")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Lays [list] out on a phone-sized screen, scrolling through it, and answers [read] of each row's
     * view in adapter order (read when the row is shown, before its view is recycled).
     */
    fun <T> collect(list: RecyclerView, read: (View) -> T?): List<T> {
        val seen = sortedMapOf<Int, T>()
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position)
            AppHost.lay(list)
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                val at = list.getChildAdapterPosition(child)
                if (at !in seen) read(child)?.let { seen[at] = it }
            }
        }
        return seen.values.toList()
    }

    /** The rows' views of a short [list] (no recycling). */
    fun rows(list: RecyclerView): List<View> = collect(list) { it }

    fun row(list: RecyclerView, text: String): View =
            rowWhere(list) { t -> t.equals(text, true) } ?: rowWhere(list) { t -> t.contains(text) }
            ?: throw AssertionError("no row '$text' in ${rowTexts(list)}")

    /** Lets the app's background threads work for [ms] of real time while the main looper runs. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            AppHost.idle()
            Thread.sleep(20)
        }
    }

    private fun rowWhere(list: RecyclerView, match: (String) -> Boolean): View? = AppHost.row(list) { AppHost.texts(it).any(match) }

    /** The texts of the rows of [list], one string per row. */
    fun rowTexts(list: RecyclerView): List<String> = collect(list) { AppHost.texts(it).joinToString(" ") }

    /** The next activity [from] or the application started, without starting it. */
    fun nextIntent(from: Activity): Intent? =
            shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** All the intents [from] (and the application) started so far, the oldest first. */
    fun startedIntents(from: Activity): List<Intent> {
        val list = mutableListOf<Intent>()
        while (true) list += nextIntent(from) ?: break
        return list
    }

    /** Starts the app on its second run (intro already shown) as [userType], up to the company list. */
    fun startMain(userType: Int = 1, prepare: () -> Unit = {}): MainActivity3 {
        App().settings.isIntroShown = true
        App().settings.userType = userType
        prepare()
        val splash = AppHost.launch(SplashActivity::class.java)
        val main = AppHost.follow(splash, 60_000) as MainActivity3
        if (userType == -1) AppHost.waitFor("the user-type dialog", 60_000) { dialogs().any { it.findViewById<View>(R.id.usertype_passenger) != null } }
        else AppHost.waitFor("the company list", 60_000) { (main.findViewById<RecyclerView>(R.id.main_companies_list).adapter?.itemCount ?: 0) > 2 }
        return main
    }

    /** Opens the drawer's entry [title] on the main screen. */
    fun drawer(main: MainActivity3, title: String) {
        val menu = main.findViewById<RecyclerView>(R.id.main_menu)
        assertNotNull(menu.adapter)
        row(menu, title).performClick()
        AppHost.idle(100)
    }

    fun drawerEntries(main: MainActivity3): List<String> = rowTexts(main.findViewById(R.id.main_menu))
}
