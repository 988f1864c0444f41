/*
 * Runs the launch screen: it animates the logo and titles, checks the network every time the
 * activity resumes, and, when online, loads five JSON documents from the Firebase URLs in
 * parallel. The parsed results are stored on the shared JPApplication object (settings, donation
 * products, access, API urls) for later screens. Control then goes through a version check against
 * a history map keyed by version codes, which may stop at an update dialog. Finally
 * startMainActivity opens either the intro or the main screen and finishes this one. A missing
 * document ends in a dialog that can only exit the app, and an exception while parsing ends in a
 * toast and an exit.
 */
package br.com.garnovio.japassou

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.isServiceRunning
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.nullToEmpty
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.intro.IntroActivity
import br.com.garnovio.japassou.models.Access
import br.com.garnovio.japassou.models.Donation
import br.com.garnovio.japassou.models.FirebaseSettings
import br.com.garnovio.japassou.models.Urls
import br.com.garnovio.japassou.services.LocationService

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.reflect.TypeToken
import com.scottyab.aescrypt.AESCrypt

import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Created in onCreate, which always runs before onResume, so it is set before doSignIn reads
     * it.
     */
    lateinit var app: JPApplication

    var context: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature only takes effect before setContentView, so it must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_splash)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        app = App()
        context = this
        updateUI()
    }

    private fun updateUI() {
        // The version checks in doSignIn compare against 307, the same number without the dots.
        splash_version.text = "3.0.7"
        splash_logo.show()
        ViewAnimator.animate(splash_logo)
                .alpha(0f, 1f).start()
        ViewAnimator.animate(splash_title)
                .alpha(0f, 1f).zoomIn().duration(800L).start()
        ViewAnimator.animate(splash_subtitle)
                .alpha(0f, 1f).zoomIn().duration(800L).start()
    }

    override fun onResume() {
        super.onResume()
        // Checking here rather than in onCreate means that coming back to this screen, for example
        // after enabling the network, repeats the check and the sign-in.
        checkConnectivity()
    }

    private fun checkConnectivity() {
        splash_info.hide()
        splash_offline.hide()
        splash_progress.show()
        // When offline, tapping either view retries; the offline view forwards to the info view's
        // listener, so the retry logic lives in one place.
        if (!NetworkUtils.isConnected()) {
            splash_progress.hide(false)
            splash_info.show()
            splash_info.setOnClickListener { checkConnectivity() }
            splash_offline.show()
            splash_offline.setOnClickListener { splash_info.performClick() }
            ViewAnimator.animate(splash_offline)
                    .onStop { splash_offline.show() }
                    .tada().duration(700L).start()
        } else doSignIn()
    }

    /**
     * Runs on the main thread so it can touch views and show dialogs; only the downloads and alarm
     * retrieval move to IO.
     */
    private fun doSignIn() = GlobalScope.launch(Dispatchers.Main) {
        app.internal.isSharing = isServiceRunning(LocationService::class.java)
        // All five downloads start before any is awaited, so they run at the same time and the
        // total wait is about that of the slowest one; the awaits below only fix the order in
        // which results are read.
        val historyDeferred = async(Dispatchers.IO) { app.firebase.ROOT_BASE_HISTORY.openUrl() }
        val settingsDeferred = async(Dispatchers.IO) { (app.firebase.ROOT_BASE + "/settings.json").openUrl() }
        val donationDeferred = async(Dispatchers.IO) { app.firebase.ROOT_DONATION.openUrl() }
        val accessDeferred = async(Dispatchers.IO) { app.firebase.ROOT_ACCESS.openUrl() }
        val urlsDeferred = async(Dispatchers.IO) { app.firebase.ROOT_API_URLS.openUrl() }
        val historyJson = historyDeferred.await()
        val settingsJson = settingsDeferred.await()
        val donationJson = donationDeferred.await()
        val accessJson = accessDeferred.await()
        val urlsJson = urlsDeferred.await()

        try {
            // A null or empty body for any of the five documents counts as failure, because every
            // later step needs all of them.
            if (
                    historyJson.nullToEmpty().isEmpty() || settingsJson.nullToEmpty().isEmpty() ||
                    donationJson.nullToEmpty().isEmpty() || accessJson.nullToEmpty().isEmpty() ||
                    urlsJson.nullToEmpty().isEmpty()
            ) {
                alert {
                    message = ("Ops, não foi possível obter da Internet informações essenciais" +
                                    " para o funcionamento do APP. Verifique sua conexão ou tente" +
                                    " mais tarde").asHtml()
                    isCancelable = false
                    positiveButton("Sair") { AppUtils.exitApp() }
                }.show()
                // Leaves the coroutine so nothing below runs while the exit dialog is showing.
                return@launch
            }
            app.firebase.settings = (app.gson.fromJson(settingsJson,
                    object : TypeToken<FirebaseSettings>() {}.type))

            app.donation = (app.gson.fromJson(donationJson, object : TypeToken<Donation>() {}.type))

            // CREATE IN-APP-BILLING SKU => PACKAGE.product
            app.validProducts = app.donation.products.map {
                // Each SKU is the package name plus the product id. For example, product "x"
                // becomes "br.com.garnovio.japassou.x".
                packageName + "." + it
            }.toMutableList()

            // decode google play key
            App().base64EncodedPublicKey = AESCrypt.decrypt(packageName, app.donation.key)
            // Access and Urls are read with the kotlinx json decoder, while settings, donation and
            // history go through Gson; a null result fails the !! and lands in the catch below.
            app.access = (if (accessJson == "") null else json.decodeFromString<Access?>(accessJson))!!

            app.api.urls = (if (urlsJson == "") null else json.decodeFromString<Urls?>(urlsJson))!!

            if (app.user.auth.currentUser != null) {
                // Alarms are retrieved on IO and only then scheduled on the main thread, so
                // scheduling starts after retrieval has returned.
                withContext(Dispatchers.IO) {
                    app.user.alarmsRetrieve()
                }
                app.user.alarmsSchedule()
            }

            val history: Map<Int, Boolean> = (app.gson.fromJson(historyJson,
                    object : TypeToken<Map<Int, Boolean>>() {}.type))
            // An empty history map makes max() return null, the !! throws, and the catch shows the
            // error toast.
            val lastVersion: Int = history.keys.max()!!

            // Example: keys {300, 305} give lastVersion 305, this block is skipped and the next
            // screen opens directly.
            if (lastVersion >= 307) {
                // When newer codes exist but 307 is not among them, the stronger dialog is shown,
                // which offers no way to continue.
                if (!history.keys.contains(307)){
                    alert {
                        message = ("Você está com uma versão muito desatualizada. " +
                                "Instale a mais nova.").asHtml()
                        isCancelable = false
                        positiveButton("Ir ao Play") {
                            try {
                                // The market: scheme opens the store app; when no activity handles
                                // it, the https store page is opened instead.
                                browse("market://details?id=" + packageName)
                            } catch (anfe: ActivityNotFoundException) {
                                browse("https://play.google.com/store/apps/details" +
                                        "?id=" + packageName)
                            }
                        }
                        negativeButton("Sair") { AppUtils.exitApp() }
                    }.show()
                    return@launch
                } else {
                    // versions newer than the installed one
                    val possibles = history.keys.sortedDescending().takeWhile {
                        307 != it
                    }
                    // Example: keys {305, 307, 310} sort to [310, 307, 305] and takeWhile stops at
                    // 307, leaving [310], so the dialog shows; keys {305, 307} leave an empty list
                    // and fall through to startMainActivity.
                    if (possibles.isNotEmpty()) {
                        alert {
                            message = ("Sua versão está desatualizada." +
                                    "<br><br>Versão atual: <strong>$lastVersion</strong>" +
                                    "<br>Sua versão: 307" +
                                    "<br><br>Instale a versão mais nova para " +
                                    "utilizar todos os recursos do aplicativo.").asHtml()
                            isCancelable = false
                            // Unlike the dialog above, this one lets the user continue with the
                            // installed version.
                            positiveButton("Continuar") { startMainActivity() }
                            negativeButton("Ir ao Play") {
                                try {
                                    browse("market://details?id=" + packageName)
                                } catch (anfe: ActivityNotFoundException) {
                                    browse("https://play.google.com/store/apps/details" +
                                            "?id=" + packageName)
                                }
                            }
                        }.show()
                        return@launch
                    }
                }
            }
            startMainActivity()
        } catch (exception: Exception) {
            // Any exception from parsing or from the !! checks is recorded, shown briefly, and the
            // app exits.
            App().crashlytics.recordException(exception)
            Toast.makeText(this@SplashActivity,
                    "Houve um erro inexperado! Tente mais tarde.",
                    Toast.LENGTH_LONG).show()
            AppUtils.exitApp()
        }

    }

    fun startMainActivity() {
        // Waits 500 ms before leaving; it is called from the main-thread coroutine and from a
        // dialog button.
        Handler().postDelayed({
            // The intro keeps being shown until app.settings marks it as seen.
            if (app.settings.isIntroShown)
                startActivity<MainActivity3>()
            else
                startActivity<IntroActivity>()
            // Finishing removes the splash from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        }, 500)
    }

}
