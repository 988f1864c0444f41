/*
 * Drives the whole app under Robolectric, from the splash gate through the main list, company
 * screens, profile, donations, drawer entries and saved shortcuts, against the server AppHost
 * serves and a Firebase tree edited over REST. Each test arranges remote data with firebase()
 * before launching, then starts screens with startMain or AppHost.launch and moves between them
 * with AppHost.follow. It acts through AppJobsSupport's dialog, row and popup helpers and checks
 * the results in App() state, SharedPreferences, toasts and started intents. Firebase edits must
 * come before the launch that reads them, and tearDown restores them.
 */
package br.com.garnovio.japassou

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.AppJobsSupport.button
import br.com.garnovio.japassou.AppJobsSupport.press
import br.com.garnovio.japassou.AppJobsSupport.buttons
import br.com.garnovio.japassou.AppJobsSupport.dialog
import br.com.garnovio.japassou.AppJobsSupport.dialogs
import br.com.garnovio.japassou.AppJobsSupport.drawer
import br.com.garnovio.japassou.AppJobsSupport.drawerEntries
import br.com.garnovio.japassou.AppJobsSupport.firebase
import br.com.garnovio.japassou.AppJobsSupport.nextIntent
import br.com.garnovio.japassou.AppJobsSupport.read
import br.com.garnovio.japassou.AppJobsSupport.row
import br.com.garnovio.japassou.AppJobsSupport.rowTexts
import br.com.garnovio.japassou.AppJobsSupport.startMain
import br.com.garnovio.japassou.AppJobsSupport.startedIntents
import br.com.garnovio.japassou.AppJobsSupport.texts
import br.com.garnovio.japassou.AppJobsSupport.toast
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.data.network.TokenManager
import br.com.garnovio.japassou.empresas.caxiense.CaxienseActivity
import br.com.garnovio.japassou.empresas.caxiense.CaxienseTimesActivity
import br.com.garnovio.japassou.empresas.citral.CitralActivity
import br.com.garnovio.japassou.empresas.metroplan.MetroplanActivity
import br.com.garnovio.japassou.intro.IntroActivity
import br.com.garnovio.japassou.models.CacheBase
import br.com.garnovio.japassou.util.iab.IabHelper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.util.Base64

/** The app-wide jobs, from the launcher through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppToastShadow::class])
class AppJobsTest {
    /**
     * Application id, reused for the store URIs, the product ids and the SharedPreferences file
     * names "$pkg.cache" and "$pkg.prefs".
     */
    private val pkg = "br.com.garnovio.japassou"

    @Before
    fun setUp() {
        AppHost.serve()
        // Signing out before each test means the profile and drawer checks start with no Firebase
        // user left over from an earlier test.
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun tearDown() {
        // Puts back every path firebase() changed, newest first, and deletes paths whose first
        // read was "null". As an @After it runs even when an assertion fails, so edits made on the
        // shared tree do not carry into later tests.
        AppJobsSupport.restore()
        FirebaseAuth.getInstance().signOut()
    }

    private fun companies(main: MainActivity3) = main.findViewById<RecyclerView>(R.id.main_companies_list)
    private fun favorites(main: MainActivity3) = main.findViewById<RecyclerView>(R.id.main_favorites_list)

    /** The company names of the main list, in order (the rows between the banner and the share footer). */
    private fun listed(main: MainActivity3) = AppJobsSupport.collect(companies(main)) {
        // Rows without a shown name view, such as the banner and the share footer, give null, and
        // collect stores no null, so only company names come back, in adapter order.
        it.findViewById<TextView>(R.id.companyrow_nome)?.takeIf { v -> v.isShown }?.text?.toString() }

    private fun favourites(main: MainActivity3) = AppJobsSupport.collect(favorites(main)) {
        // Unlike listed, no isShown check is made, so any favourites row that has the company view
        // counts.
        it.findViewById<TextView>(R.id.favoriterow_company)?.text?.toString() }

    /**
     * row() tries an exact case-insensitive match before a substring match, so a short name picks
     * its own row rather than a longer one that contains it; the tap goes to the row's
     * companyrow_back child.
     */
    private fun openRow(main: MainActivity3, name: String) =
            row(companies(main), name).findViewById<View>(R.id.companyrow_back).performClick()

    /**
     * Casts to AppCompat's AlertDialog to reach its positive button; any other dialog class throws
     * ClassCastException here.
     */
    private fun positive(d: android.app.Dialog) = (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

    /**
     * Builds three dot-joined segments shaped like a JWT: fixed "h" and "s" around the claims JSON
     * (sub, email, name, picture) in unpadded URL-safe Base64. With sub "uid-ana", the profile
     * test later expects settings.uid to be "uid-ana".
     */
    private fun idToken(sub: String, email: String, name: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            """{"sub":"$sub","email":"$email","name":"$name","picture":"https://app-data.example/photo.png"}""".toByteArray()) + ".s"

    @Test
    fun startPassesTheRemoteGateAndLogsIntoTheBackend() {
        val main = startMain()
        assertEquals(28, App().companies.size)
        assertEquals("japassou-app", App().access.user)
        // The active API address is the entry of urls.list at index urls.active.
        assertEquals("https://server.example/japassou/api/", App().api.urls.list[App().api.urls.active])
        assertEquals(listOf("$pkg.comum_1", "$pkg.comum_2", "$pkg.executivo_1", "$pkg.seletivo_1"), App().validProducts)
        // The backend login ends after the main list appears, so the test waits until TokenManager
        // holds a non-empty access token.
        AppHost.waitFor("the backend tokens") { TokenManager.retrieve().accessToken.isNotEmpty() }
        assertTrue(listed(main).isNotEmpty())
    }

    @Test
    fun versionGate() {
        // A newer version listed beside 307: an update prompt that lets the user go on.
        firebase("PUT", "history", """{"300":true,"307":true,"308":true}""")
        // With the intro not yet shown, passing the gate leads to IntroActivity, which gives
        // follow() a fixed screen to check.
        App().settings.isIntroShown = false
        var splash: Activity = AppHost.launch(SplashActivity::class.java)
        // Keys 300, 307 and 308 with 308 above 307: a dismissible prompt that names the highest
        // key as the current version.
        var d = dialog("Sua versão está desatualizada")
        assertTrue(texts(d).joinToString().contains("Versão atual: 308"))
        // Compared in upper case, since the button captions' letter case is not what is under
        // test.
        assertEquals(setOf("CONTINUAR", "IR AO PLAY"), buttons(d).map { it.uppercase() }.toSet())
        press(d, "Continuar")
        assertTrue(AppHost.follow(splash) is IntroActivity)

        // 307 missing from a list that goes past it: a forced update, store or exit.
        firebase("PUT", "history", """{"305":true,"308":true}""")
        splash = AppHost.launch(SplashActivity::class.java)
        // Keys 305 and 308: 307 is absent although a higher key exists, which gives the forced
        // prompt with no way to go on.
        d = dialog("muito desatualizada")
        assertEquals(setOf("IR AO PLAY", "SAIR"), buttons(d).map { it.uppercase() }.toSet())
        press(d, "Ir ao Play")
        // Lets the main looper run for 600 ms so the store intent has been started before the
        // started intents are drained.
        AppHost.idle(600)
        val store = startedIntents(splash)
        assertEquals(listOf("market://details?id=$pkg"), store.map { it.data.toString() })

        // Only older versions listed: no prompt, straight on.
        firebase("PUT", "history", """{"300":true,"305":true}""")
        // Keys 300 and 305 are both below 307, so the splash goes straight to the intro with no
        // dialog.
        splash = AppHost.launch(SplashActivity::class.java)
        assertTrue(AppHost.follow(splash) is IntroActivity)
    }

    @Test
    fun unreachableDocumentsBlockWithOnlySair() {
        // With the server stopped the remote documents cannot be fetched; the blocking dialog must
        // offer only SAIR.
        StandInServer.stop()
        val splash = AppHost.launch(SplashActivity::class.java)
        val d = dialog("não foi possível obter da Internet")
        assertEquals(listOf("SAIR"), buttons(d).map { it.uppercase() })
        assertTrue(d.isShowing)
        // After a second of idling no activity may have been started, proving the splash stays put
        // behind the dialog.
        AppHost.idle(1000)
        assertNull(nextIntent(splash))
    }

    @Test
    fun firstRunIntroPermissionsAndTerms() {
        val splash = AppHost.launch(SplashActivity::class.java)
        val intro = AppHost.follow(splash, 60_000) as IntroActivity
        // Matches the exact caption among shown Buttons; the !! makes a missing button fail the
        // test at once.
        fun click(text: String) = AppJobsSupport.find(intro.window.decorView) { it is android.widget.Button && it.isShown && it.text.toString() == text }!!.performClick()
        click("PRÓXIMO")
        click("PRÓXIMO")
        // The permissions slide (none granted here) holds the user once, with a warning.
        assertNotNull(intro.findViewById<View>(R.id.slide3_btn)?.takeIf { it.isShown })
        // The first PRÓXIMO on the permissions slide is refused with a toast and the slide stays;
        // the second one below passes.
        click("PRÓXIMO")
        assertEquals("Sem estas permissões o app não funcionará corretamente.", toast())
        assertTrue(intro.findViewById<View>(R.id.slide3_btn).isShown)
        click("PRÓXIMO")
        val accept = intro.findViewById<CheckBox>(R.id.slide_accept)
        assertTrue(accept.isShown)
        // Done is refused until the terms are ticked.
        click("CONCLUIR")
        assertEquals("Você precisa concordar com os termos e as políticas para prosseguir", toast())
        // Idling before the check gives a refused CONCLUIR time to start an activity, if it were
        // to start one.
        AppHost.idle(600)
        assertNull(nextIntent(intro))
        assertFalse(App().settings.acceptTerms)
        accept.performClick()
        click("CONCLUIR")
        // Once the terms are ticked, CONCLUIR leads to MainActivity3 and saves both intro flags.
        val main = AppHost.follow(intro)
        assertTrue(main is MainActivity3)
        assertTrue(App().settings.isIntroShown)
        assertTrue(App().settings.acceptTerms)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun passengerSeesAllCompanies() {
        // userType -1 makes startMain wait for the user-type dialog instead of the company list.
        val main = startMain(userType = -1)
        AppHost.waitFor("the user-type dialog") { dialogs().any { it.findViewById<View>(R.id.usertype_passenger) != null } }
        dialogs().first { it.findViewById<View>(R.id.usertype_passenger) != null }.findViewById<View>(R.id.usertype_passenger).performClick()
        AppHost.idle()
        assertEquals(1, App().settings.userType)
        assertEquals(1, App().firebase.settings.sharedBy)
        // Two rows beyond the companies, the banner and the share footer: with 28 companies the
        // adapter holds 30.
        assertEquals(App().companies.size + 2, companies(main).adapter!!.itemCount)
    }

    @Test
    fun driverSeesOnlyTheChosenCompanyAndChangesType() {
        val main = startMain(userType = -1)
        AppHost.waitFor("the user-type dialog") { dialogs().any { it.findViewById<View>(R.id.usertype_driver) != null } }
        val typeDialog = dialogs().first { it.findViewById<View>(R.id.usertype_driver) != null }
        typeDialog.findViewById<View>(R.id.usertype_driver).performClick()
        AppHost.idle()
        // The driver's company picker opens as another dialog; the last one holding driver_list is
        // it.
        val drivers = dialogs().mapNotNull { it.findViewById<RecyclerView>(R.id.driver_list) }.last()
        val names = rowTexts(drivers)
        // Every company name in sorted order, then the fixed "Não está na lista" entry at the end.
        assertEquals(App().companies.map { it.name }.sorted() + "Não está na lista", names)
        row(drivers, "CMT").findViewById<View>(R.id.driverrow_back).performClick()
        AppHost.idle()
        assertFalse(typeDialog.isShowing)
        // A driver who chose a company is stored as type 4, both locally and in the Firebase
        // settings, and the main list shrinks to that one company.
        assertEquals(4, App().settings.userType)
        assertEquals("CMT", App().settings.userCompany)
        assertEquals(4, App().firebase.settings.sharedBy)
        assertEquals(listOf("CMT"), listed(main))

        // The drawer's change of type clears it and relaunches the app from its launcher.
        drawer(main, "Mudar meu tipo")
        val confirm = dialog("Continuar?")
        press(confirm, "Sim")
        assertEquals(-1, App().settings.userType)
        assertEquals("O aplicativo será reiniciado.", toast())
        // Drains the intents started so far, so that after the 3100 ms wait the only new one is
        // the relaunch of SplashActivity.
        startedIntents(main)
        AppHost.idle(3100)
        val relaunch = startedIntents(main)
        assertEquals(listOf(SplashActivity::class.java.name), relaunch.map { it.component?.className })
    }

    @Test
    fun listsActiveCompaniesByNameAndOpensOne() {
        // Deactivates the company at index 2 of the remote list before the app loads it, so it
        // must be missing from App().companies.
        firebase("PUT", "companies/2/active", "false")
        val main = startMain()
        val names = listed(main)
        val expected = App().companies.map { it.name }
        assertFalse(expected.contains("CMT"))
        // App().companies is already in name order, and the shown list matches it one to one.
        assertEquals(expected.sorted(), expected)
        assertEquals(expected, names)
        openRow(main, "CITRAL")
        val next = nextIntent(main)!!
        assertEquals(CitralActivity::class.java.name, next.component!!.className)
        // A plain open from the list passes an empty JSON object as the filter extra.
        assertEquals("{}", next.getStringExtra("filter"))
        assertEquals("CITRAL", App().currentCompany.name)
        assertEquals(R.style.AppTheme_Citral, App().currentCompany.themeID)
    }

    @Test
    fun favouritesArePinnedKeptAndListedFirst() {
        var main = startMain()
        // Each pinned company is appended to the favourites string after a ';', so one pin gives
        // ";" plus its name.
        row(companies(main), "CMT").findViewById<View>(R.id.companyrow_fav).performClick()
        AppHost.idle()
        assertEquals(";CMT", App().settings.favorities)
        assertEquals(listOf("CMT"), favourites(main))
        assertTrue(favorites(main).visibility == View.VISIBLE)
        assertFalse(listed(main).contains("CMT"))
        // A pinned company moves to the front of App().companies while the main list stops showing
        // it.
        assertEquals("CMT", App().companies.first().name)
        // A long press on a row's back view pins it as well, appending a second ";name" to the
        // string.
        row(companies(main), "SOGAL").findViewById<View>(R.id.companyrow_back).performLongClick()
        AppHost.idle()
        assertEquals(";CMT;SOGAL", App().settings.favorities)
        main.finish()

        // Kept: a new main screen shows them in the favourites row again.
        main = AppHost.launch(MainActivity3::class.java)
        AppHost.waitFor("the favourites") { (favorites(main).adapter?.itemCount ?: 0) > 2 }
        assertEquals(listOf("CMT", "SOGAL"), favourites(main))
        assertEquals(listOf("CMT", "SOGAL"), App().companies.take(2).map { it.name })
        // A long press on a favourite unpins it.
        row(favorites(main), "CMT").findViewById<View>(R.id.favoriterow_container).performLongClick()
        AppHost.idle()
        assertEquals(";SOGAL", App().settings.favorities)
        assertTrue(listed(main).contains("CMT"))
        assertEquals(listOf("SOGAL"), favourites(main))
    }

    @Test
    fun announcementShownUntilDismissedOrExpiredAndOnlyForItsCompany() {
        val main = startMain()
        val d = dialog("Novidades da versão 3.0.7")
        assertTrue(texts(d).any { it.contains("salvar atalhos") })
        press(d, "Descartar")
        // Descartar records the message id in dismissedMessages, which is what keeps the message
        // from showing again.
        assertTrue(App().settings.dismissedMessages.contains("boas-vindas-307"))
        main.finish()
        // Dismissed: no longer shown.
        val again = AppHost.launch(MainActivity3::class.java)
        AppHost.waitFor("the company list") { (companies(again).adapter?.itemCount ?: 0) > 2 }
        // Gives background threads 1.5 s of real time, so a late announcement dialog would already
        // be showing before the check that none is.
        AppJobsSupport.settle()
        assertTrue(dialogs().none { texts(it).any { t -> t.contains("Novidades") } })
        // Another message whose id is part of the dismissed one's is shown.
        firebase("PUT", "messages", """{"publish":true,"id":"boas-vindas-30","company":"all","title":"Novidades da versão 3.0","text":"Alarmes","expires":"31/12/2099 23:59:59"}""")
        AppHost.launch(MainActivity3::class.java)
        // Its id "boas-vindas-30" is a prefix of the dismissed "boas-vindas-307" and it still
        // shows, so dismissal goes by the whole id.
        press(dialog("Novidades da versão 3.0"), "OK")

        // A new message for CMT only: not on the main screen, shown on CMT's screen; an expired one
        // nowhere.
        firebase("PUT", "messages", """{"publish":true,"id":"cmt-1","company":"cmt","title":"Aviso CMT","text":"Linha T1 alterada","expires":"31/12/2099 23:59:59"}""")
        val main2 = AppHost.launch(MainActivity3::class.java)
        AppHost.waitFor("the company list") { (companies(main2).adapter?.itemCount ?: 0) > 2 }
        AppJobsSupport.settle()
        // A message whose company field is "cmt" does not show on the main screen.
        assertTrue(dialogs().none { texts(it).any { t -> t.contains("Aviso CMT") } })
        openRow(main2, "CMT")
        AppHost.follow(main2)
        val cmt = dialog("Aviso CMT")
        press(cmt, "OK")
        // OK only closes the dialog; unlike Descartar it records no id, so the message would show
        // again.
        assertFalse(App().settings.dismissedMessages.contains("cmt-1"))
        // Same company, but its expiry has already passed, so opening the company screen must show
        // nothing.
        firebase("PUT", "messages", """{"publish":true,"id":"cmt-2","company":"cmt","title":"Aviso CMT","text":"Linha T1 alterada","expires":"01/01/2020 00:00:00"}""")
        openRow(main2, "CMT")
        AppHost.follow(main2)
        AppJobsSupport.settle()
        assertTrue(dialogs().none { texts(it).any { t -> t.contains("Aviso CMT") } })
    }

    @Test
    fun googleSignInProfileSharesAndSignOut() {
        // Two shares stored under the user's id before sign-in; the profile should count them as
        // "2".
        firebase("PUT", "users/uid-ana/shares", """{"s1":{"company":"CMT","service":"COM"},"s2":{"company":"SOGAL","service":"COM"}}""")
        val main = startMain()
        main.findViewById<View>(R.id.main_profile).performClick()
        val profile = AppHost.follow(main) as ProfileActivity
        // The placeholder caption shown while nobody is signed in.
        assertEquals("Nome completo", profile.findViewById<TextView>(R.id.google_user_display_name).text.toString())
        profile.findViewById<View>(R.id.google_btn_signin).performClick()
        // The sign-in button starts Google's sign-in screen for a result, which the test answers
        // by hand below.
        val signIn = shadowOf(profile).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.action)
        // Account JSON for GoogleSignInAccount.zaa, with an id token from idToken and an expiry
        // one hour (3600 s) after now.
        val json = """{"id":"uid-ana","tokenId":"${idToken("uid-ana", "ana@site.example", "Ana Souza")}","email":"ana@site.example",
            "displayName":"Ana Souza","expirationTime":${System.currentTimeMillis() / 1000 + 3600},"obfuscatedIdentifier":"x","grantedScopes":["email","profile"]}"""
        shadowOf(profile).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json)))
        AppHost.waitFor("the share count") { profile.findViewById<TextView>(R.id.google_shares_count).text.toString() == "2" }
        assertEquals("Ana Souza", profile.findViewById<TextView>(R.id.google_user_display_name).text.toString())
        assertEquals("ana@site.example", profile.findViewById<TextView>(R.id.google_user_email).text.toString())
        assertEquals("uid-ana", App().settings.uid)

        // Clear my shares.
        profile.findViewById<View>(R.id.google_img_shares_count).performClick()
        AppHost.idle()
        AppJobsSupport.popupItem("Apagar compartilhamentos")
        press(dialog("Apagar as informações"), "Sim")
        // A missing node reads as "null" over REST, so the loop ends once the app has deleted the
        // shares.
        AppHost.waitFor("the shares removed") { read("users/uid-ana/shares") == "null" }
        assertEquals("0", profile.findViewById<TextView>(R.id.google_shares_count).text.toString())

        // Sign out.
        profile.findViewById<View>(R.id.google_btn_revoke).performClick()
        // Revoking signs out of Firebase and brings back the placeholder name and an empty email.
        AppHost.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Nome completo", profile.findViewById<TextView>(R.id.google_user_display_name).text.toString())
        assertEquals("", profile.findViewById<TextView>(R.id.google_user_email).text.toString())
    }

    @Test
    fun donationProductsUnpaidPurchaseAndPix() {
        val main = startMain()
        drawer(main, "Doações")
        val donation = AppHost.follow(main) as DonationActivity
        val comum = donation.findViewById<RecyclerView>(R.id.donation_product_list_comum)
        AppHost.waitFor("the products") { comum.adapter != null }
        // substringBefore(" ") keeps the product id that starts each row's joined text.
        assertEquals(listOf("comum_1", "comum_2"), rowTexts(comum).map { it.substringBefore(" ") })
        assertEquals(1, donation.findViewById<RecyclerView>(R.id.donation_product_list_executivo).adapter!!.itemCount)
        assertEquals(1, donation.findViewById<RecyclerView>(R.id.donation_product_list_seletivo).adapter!!.itemCount)
        // Without an approved purchase, IabHelper's answer is a cancel, which the screen reports
        // in a toast and thanks nobody.
        row(comum, "comum_2").findViewById<View>(R.id.productrow_container).performClick()
        AppHost.idle()
        assertEquals("Não foi possível realizar a doação, motivo: User canceled.", toast())
        assertFalse(donation.findViewById<View>(R.id.donation_thanks).isShown)
        // A paid purchase is consumed and thanked.
        IabHelper.approveNextPurchase()
        // After approveNextPurchase the same tap completes, and the thanks view is shown.
        row(comum, "comum_2").findViewById<View>(R.id.productrow_container).performClick()
        AppHost.idle()
        assertTrue(donation.findViewById<View>(R.id.donation_thanks).isShown)
        val pix = donation.findViewById<TextView>(R.id.donation_pix)
        // Tapping the key view copies its own text to the clipboard and confirms it with a toast.
        pix.performClick()
        val clip = (donation.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(pix.text.toString(), clip.getItemAt(0).text.toString())
        assertEquals("Chave copiada.", toast())
    }

    @Test
    fun ratingPromptAndDrawerEntry() {
        // usedTimes is set to 8 before launch, which the prompt requires; the launch itself raises
        // it to 9.
        val main = startMain { App().settings.usedTimes = 8 }
        val d = dialog("Faça uma avaliação")
        positive(d).performClick()
        AppHost.idle()
        assertTrue(App().settings.alreadyRated)
        assertEquals("market://details?id=$pkg", startedIntents(main).last().data.toString())
        assertEquals(9, App().settings.usedTimes)
        // Once rated, a new main screen no longer lists the rating entry in the drawer.
        assertFalse(drawerEntries(AppHost.launch(MainActivity3::class.java)).contains("Avalie-me no Google Play"))

        App().settings.alreadyRated = false
        App().settings.usedTimes = 0
        val main2 = AppHost.launch(MainActivity3::class.java)
        AppHost.waitFor("the company list") { (companies(main2).adapter?.itemCount ?: 0) > 2 }
        AppJobsSupport.settle(500)
        // With usedTimes reset to 0 and the rating flag cleared, the launch shows no prompt.
        assertTrue(dialogs().none { texts(it).contains("Faça uma avaliação") })
        // Drains old intents so last() below reads what the drawer entry started.
        startedIntents(main2)
        drawer(main2, "Avalie-me no Google Play")
        assertEquals("market://details?id=$pkg", startedIntents(main2).last().data.toString())
    }

    @Test
    fun faqPrivacyAndTermsFromTheServerAndAboutFromTheAsset() {
        val main = startMain()
        fun open(entry: String, id: Int): String {
            drawer(main, entry)
            val screen = AppHost.follow(main)
            val view = screen.findViewById<TextView>(id)
            // The texts arrive after the screen opens, so each waits until its view is non-blank.
            AppHost.waitFor("the text of $entry") { view.text.isNotBlank() }
            // Finishing the screen before returning lets the next drawer() act on the main screen
            // again.
            screen.finish()
            return view.text.toString()
        }
        assertTrue(open("F.A.Q.", R.id.faq_info).contains("Perguntas frequentes"))
        // The documents' own text, not the JSON string that carries it.
        val privacy = open("Política de privacidade", R.id.privacy_info).trim()
        // A trailing quote would mean the JSON string was shown as it is instead of its decoded
        // text.
        assertTrue(privacy, privacy.startsWith("Política de privacidade") && !privacy.endsWith("\""))
        val terms = open("Termos de uso", R.id.terms_info).trim()
        assertTrue(terms, terms.startsWith("Termos de uso") && terms.endsWith("O uso do aplicativo é gratuito."))
        assertTrue(open("Sobre", R.id.about_info).contains("não tem vínculo com as empresas"))
    }

    @Test
    fun shareTheAppAndSocialLinks() {
        val main = startMain()
        val list = companies(main)
        // rows() gathers views in adapter order, so the last one is the share footer.
        val footer = AppJobsSupport.rows(list).last()
        // Drained here so each single() below sees only the one intent started by the tap before
        // it.
        startedIntents(main)
        footer.findViewById<View>(R.id.companyfooter_whatsapp).performClick()
        // WhatsApp is not installed in the test environment, so the app shows a toast and opens
        // its store page.
        assertEquals("WhatsApp não está instalado", toast())
        assertEquals("market://details?id=com.whatsapp", startedIntents(main).single().data.toString())
        footer.findViewById<View>(R.id.companyfooter_others).performClick()
        // Other apps: a chooser around a send intent whose text carries the app's store link.
        val chooser = startedIntents(main).single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=$pkg"))
        footer.findViewById<View>(R.id.companyfooter_facebook).performClick()
        assertEquals("market://details?id=com.facebook.katana", startedIntents(main).single().data.toString())
        drawer(main, "Facebook")
        assertEquals("https://www.facebook.com/example.page/posts/", startedIntents(main).single().data.toString())
        drawer(main, "Instagram")
        assertEquals("https://www.instagram.com/example_page/", startedIntents(main).single().data.toString())
    }

    @Test
    fun clearTimetableCacheFromDrawerAndCompanyMenu() {
        val main = startMain()
        // An entry put straight into the in-memory cache, so the drawer's clear has something to
        // remove.
        App().cache["SOGIL_stops"] = CacheBase(Long.MAX_VALUE, "[]")
        drawer(main, "Limpar cache de horários")
        assertTrue(App().cache.isEmpty())
        assertEquals("Cache limpo", toast())

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("$pkg.cache", Context.MODE_PRIVATE)
        openRow(main, "CMT")
        val cmt = AppHost.follow(main) as MetroplanActivity
        // Opening the company screen writes cache keys prefixed with its name into "$pkg.cache".
        AppHost.waitFor("the CMT cache") { prefs.all.keys.any { it.startsWith("CMT_") } }
        CacheManager.add("CMT_marker", "[1]")
        CacheManager.add("SOGAL_x", "[1]")
        shadowOf(cmt).clickMenuItem(R.id.menu_action_cache)
        AppHost.waitFor("the cache cleared") { toast() == "Cache limpo." }
        // The screen's menu clear removes only keys with its own company's prefix; the other
        // company's key stays.
        assertFalse(prefs.all.keys.contains("CMT_marker"))
        assertTrue(prefs.all.keys.contains("SOGAL_x"))
    }

    @Test
    fun adsSwitchOnlyForTheOwner() {
        var main = startMain()
        assertFalse(drawerEntries(main).contains("*"))
        // Signs in with the owner's id from idToken; the drawer is built when the main screen
        // starts, hence the relaunch.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("uid-owner", "owner@site.example", "Owner"), null))
        main = AppHost.launch(MainActivity3::class.java)
        assertTrue(drawerEntries(main).containsAll(listOf("*", "basePRO")))
        val ads = App().ads
        // Each tap on "*" flips App().ads, so two taps bring back the starting value.
        drawer(main, "*")
        assertEquals(!ads, App().ads)
        drawer(main, "*")
        assertEquals(ads, App().ads)
    }

    /**
     * A panel inside the company screen; its rows load later, so the method waits for at least
     * one.
     */
    private fun panelRows(activity: Activity, panel: Int): RecyclerView {
        val list = activity.findViewById<View>(panel).findViewById<RecyclerView>(R.id.panel_list)
        AppHost.waitFor("the rows of panel $panel") { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    private fun descriptions(list: RecyclerView) = AppJobsSupport.collect(list) {
        // Rows without a description view give null and are left out of the result.
        it.findViewById<TextView>(R.id.shortcutrow_descricao)?.text?.toString() }

    @Test
    fun saveListSortDeleteAndReopenShortcuts() {
        val main = startMain()
        openRow(main, "EXPRESSO CAXIENSE")
        val screen = AppHost.follow(main) as CaxienseActivity
        // Picking origin then destination is what opens the times screen.
        row(panelRows(screen, R.id.caxiense_panel_origem), "PORTO ALEGRE").findViewById<View>(R.id.filteritem_container).performClick()
        row(panelRows(screen, R.id.caxiense_panel_destino), "CAXIAS DO SUL").findViewById<View>(R.id.filteritem_container).performClick()
        val times = AppHost.follow(screen) as CaxienseTimesActivity
        shadowOf(times).clickMenuItem(R.id.schedule_action_save)
        val save = dialog("Salvar atalho")
        press(save, "OK")
        assertEquals("Atalho salvo com sucesso.", toast())
        // Saving with OK stores exactly one shortcut, described as "origin - destination", with
        // its company.
        val saved = App().settings.shortcuts.single()
        assertEquals("PORTO ALEGRE - CAXIAS DO SUL", saved.description)
        assertEquals("EXPRESSO CAXIENSE", saved.company)
        times.finish()
        screen.finish()
        // A second shortcut added straight to the settings, so sorting and deleting have two
        // entries to work on.
        App().settings.shortcuts = (App().settings.shortcuts + br.com.garnovio.japassou.models.Shortcut("A SOGAL", "SOGAL", "{}")).toMutableList()

        main.findViewById<View>(R.id.main_shortcuts).performClick()
        var forResult = shadowOf(main).nextStartedActivityForResult
        // The shortcuts button may start other activities for result first; the loop skips to
        // request code 10008.
        while (forResult.requestCode != 10008) forResult = shadowOf(main).nextStartedActivityForResult
        assertEquals(ShortcutsActivity::class.java.name, forResult.intent.component!!.className)
        // Drained so the follow() after the result sees only the company screen it starts.
        startedIntents(main)
        val shortcuts = AppHost.launch(ShortcutsActivity::class.java, forResult.intent)
        val list = shortcuts.findViewById<RecyclerView>(R.id.main_shortcuts_list)
        // Initial order is by description, "A SOGAL" before "PORTO...".
        assertEquals(listOf("A SOGAL", "PORTO ALEGRE - CAXIAS DO SUL"), descriptions(list))
        // Sorted by company: EXPRESSO CAXIENSE before SOGAL.
        AppJobsSupport.find(shortcuts.findViewById(R.id.main_shortcuts_order)) { it is TextView && it.text.toString() == "EMPRESA" }!!.performClick()
        AppHost.idle()
        assertEquals(listOf("PORTO ALEGRE - CAXIAS DO SUL", "A SOGAL"), descriptions(list))
        // Deleted.
        row(list, "A SOGAL").findViewById<View>(R.id.shortcutrow_del).performClick()
        AppHost.idle()
        assertEquals(listOf("EXPRESSO CAXIENSE"), App().settings.shortcuts.map { it.company })
        // The deletion is written through to the "settings.shortcuts" preference, not only held in
        // memory.
        val kept = RuntimeEnvironment.getApplication().getSharedPreferences("$pkg.prefs", Context.MODE_PRIVATE).getString("settings.shortcuts", "")!!
        assertTrue(kept, kept.contains("PORTO ALEGRE - CAXIAS DO SUL") && !kept.contains("A SOGAL"))
        // Reopened: the company screen starts with the saved filter.
        row(list, "PORTO ALEGRE - CAXIAS DO SUL").findViewById<View>(R.id.shortcutrow_container).performClick()
        // Tapping a shortcut finishes the list with result code 3003; the test hands that result
        // back to main.
        assertTrue(shortcuts.isFinishing)
        val result = shadowOf(shortcuts)
        assertEquals(3003, result.resultCode)
        shadowOf(main).receiveResult(forResult.intent, result.resultCode, result.resultIntent)
        val reopened = AppHost.follow(main) as CaxienseActivity
        assertTrue(App().internal.fromShortcut)
        assertEquals("EXPRESSO CAXIENSE", App().currentCompany.name)
        // The reopened screen gets the shortcut's filter as a JSON map whose "origem" and
        // "destino" hold the saved stops.
        val filter = Gson().fromJson<Map<String, String>>(reopened.intent.getStringExtra("filter"), object : TypeToken<Map<String, String>>() {}.type)
        assertTrue(filter["origem"]!!.contains("PORTO ALEGRE"))
        assertTrue(filter["destino"]!!.contains("CAXIAS DO SUL"))
        // The saved steps are picked again and lead to the times between the two.
        AppHost.follow(reopened) as CaxienseTimesActivity
        // The presenter's chosen stops show the saved pair was picked again on the times screen.
        val presenter = App().currentCompany!!.pres() as br.com.garnovio.japassou.empresas.caxiense.mvp.HorariosPresenter
        assertEquals("PORTO ALEGRE - CAXIAS DO SUL", "${presenter.origem.text} - ${presenter.destino.text}")
    }
}
