package br.com.garnovio.japassou

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.empresas.stadtbus.StadtbusTimesActivity
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.views.FilterPanelView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.android.synthetic.main.activity_main3.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Helpers of the departure-action tests (helper "jobs-actions"): the Firebase tree of the stand-in
 * server over REST, a Google sign-in, the way from the launcher to a company and to a line's times
 * screen, and the rows, buttons and dialogs a user touches.
 */
object Act {
    const val ROOT = "https://app-data.example/pro"

    /** A REST call on the stand-in's Firebase tree: [path] without ".json". */
    fun fb(method: String, path: String, body: String? = null): String {
        val c = URL("$ROOT/$path.json").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** Signs [uid] in as the Google account of an ID token, as the profile screen's sign-in does. */
    fun signIn(uid: String = "uid-ana", email: String = "ana@mail.example", name: String = "Ana") {
        val claims = """{"sub":"$uid","email":"$email","name":"$name","picture":"https://img.example/a.png"}"""
        val token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))
        // What the profile screen does once signed in (ProfileActivity.updateUI).
        App().settings.uid = uid
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Starts the app from its launcher to the main screen's company list (as a passenger). */
    fun main(): MainActivity3 = AppHost.mainScreen()

    /** Opens [company] by clicking its row on the main screen. */
    fun openCompany(company: String, main: MainActivity3 = main()): Activity {
        // the row's card takes the click (CompaniesAdapter: companyrow_back)
        AppHost.row(main.main_companies_list) { AppHost.texts(it).any { t -> t.equals(company, true) } }!!
                .findViewById<View>(R.id.companyrow_back).performClick()
        val screen = AppHost.follow(main)
        AppHost.idle(200)
        return screen
    }

    /** The Stadtbus screen, its city and line picked, and the line's times screen it opens. */
    fun stadtbusTimes(line: String = "SB10", company: Activity = openCompany("STADTBUS")): StadtbusTimesActivity {
        pick(company.findViewById(R.id.stadtbus_panel_cidade), "NOVO HAMBURGO")
        pick(company.findViewById(R.id.stadtbus_panel_linha), line)
        return times(company)
    }

    /** The times screen [company] starts once a line is picked. */
    fun times(company: Activity): StadtbusTimesActivity {
        val times = AppHost.follow(company) as StadtbusTimesActivity
        AppHost.waitFor("the departures") { times.filtered.any { it is Schedule } }
        return times
    }

    /** Leaves [times] with back and picks its line again on [company], as a user does to see it anew. */
    fun reopen(company: Activity, times: StadtbusTimesActivity, line: String = "SB10"): StadtbusTimesActivity {
        times.finish()
        shadowOf(company).receiveResult(times.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle(200)
        pick(company.findViewById(R.id.stadtbus_panel_linha), line)
        return times(company)
    }

    /** Waits for [text] among the rows of [panel]'s list and picks it. */
    fun pick(panel: FilterPanelView, text: String) {
        val list = panel.findViewById<RecyclerView>(R.id.panel_list)
        val match = { v: View -> AppHost.texts(v).any { it.equals(text, true) } }
        AppHost.waitFor("'$text' in the panel", 60_000) { AppHost.row(list, match) != null }
        AppHost.clickIn(AppHost.row(list, match)!!)
    }

    /** The row of the times screen's list showing [hour], laid out. */
    fun hourRow(list: RecyclerView, hour: String): View =
            AppHost.row(list) { v -> v.findViewById<TextView>(R.id.horariorow_hora)?.text?.toString() == hour }
                    ?: throw AssertionError("no row $hour")

    /** The first view under [view] (itself included) that [match] takes. */
    fun first(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { first(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    fun clickButton(root: View, text: String) {
        AppHost.waitFor("a button '$text'") { AppHost.button(root, text) != null }
        AppHost.button(root, text)!!.performClick()
        AppHost.idle(100)
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun dialogView(id: Int): View? = dialogs().mapNotNull { it.findViewById<View>(id) }.firstOrNull()

    /** The texts of the dialog on top. */
    fun dialogTexts(): List<String> = AppHost.texts(dialogs().last().window!!.decorView)

    /** Clicks the button [text] of the dialog on top. */
    fun dialogButton(text: String) {
        AppHost.waitFor("a dialog with '$text'") { dialogs().any { AppHost.button(it.window!!.decorView, text) != null } }
        AppHost.button(dialogs().last { AppHost.button(it.window!!.decorView, text) != null }.window!!.decorView, text)!!.performClick()
        AppHost.idle(100)
    }
}

/**
 * The phone's contacts provider (the host has none): raw contacts, their data rows (name, phone)
 * and the look-up of a phone number's display name.
 */
class Contacts : android.content.ContentProvider() {
    val rows = mutableListOf<android.content.ContentValues>()
    private var raw = 0L

    override fun onCreate() = true

    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = when (uri.pathSegments[0]) {
        "raw_contacts" -> android.content.ContentUris.withAppendedId(uri, ++raw)
        "data" -> {
            rows += android.content.ContentValues(values)
            android.content.ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        else -> null
    }

    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): android.database.Cursor {
        fun of(kind: String) = rows.filter { it.getAsString(android.provider.ContactsContract.Data.MIMETYPE) == kind }
        val id = of(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .firstOrNull { it.getAsString(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER) == uri.lastPathSegment }
                ?.getAsLong(android.provider.ContactsContract.Data.RAW_CONTACT_ID)
        val name = of(android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .firstOrNull { it.getAsLong(android.provider.ContactsContract.Data.RAW_CONTACT_ID) == id }
                ?.getAsString(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
        return android.database.MatrixCursor(arrayOf(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
            if (name != null) addRow(arrayOf(name))
        }
    }

    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: android.net.Uri): String? = null
}

