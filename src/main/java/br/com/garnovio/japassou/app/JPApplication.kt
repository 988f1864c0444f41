/*
 * Sets up app-wide state when the process starts and keeps it for the rest of the app. The
 * constructor assigns defaults. onCreate then registers the instance with App, starts the
 * database, cache, token and Firebase helpers, picks today's day codes and configures Gson and
 * both ad SDKs. It also loads or migrates Settings from SharedPreferences and creates notification
 * channels. Fields declared lateinit are assigned only in onCreate, so reading them earlier
 * throws.
 */
package br.com.garnovio.japassou.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Build

import androidx.multidex.MultiDexApplication

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.data.db.Database
import br.com.garnovio.japassou.data.network.TokenManager
import br.com.garnovio.japassou.helpers.gson.NullStringToEmptyAdapterFactory
import br.com.garnovio.japassou.models.Access
import br.com.garnovio.japassou.models.Api
import br.com.garnovio.japassou.models.CacheBase
import br.com.garnovio.japassou.models.CompanyBase
import br.com.garnovio.japassou.models.Donation
import br.com.garnovio.japassou.models.Firebase
import br.com.garnovio.japassou.models.Internal
import br.com.garnovio.japassou.models.Product
import br.com.garnovio.japassou.models.Settings
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.User
import br.com.garnovio.japassou.util.Core
import br.com.garnovio.japassou.util.iab.IabHelper

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.ArrayList

import khronos.Dates
import khronos.isFriday
import khronos.isMonday
import khronos.isSaturday
import khronos.isSunday
import khronos.isThursday
import khronos.isTuesday
import khronos.isWednesday

import org.jetbrains.anko.notificationManager

open class JPApplication : MultiDexApplication() {

    var producao: Boolean
    var api: Api
    lateinit var settings: Settings
    var currentCompany: CompanyBase
    var companies: MutableList<CompanyBase>
    lateinit var iabhelper: IabHelper
    var cache: MutableMap<String, CacheBase>
    var base64EncodedPublicKey: String
    var donation: Donation
    var validProducts: List<String>
    var products: MutableList<Product>
    /**
     * Holds the single "UTE" default until onCreate picks the list for the current weekday.
     */
    var day: List<String>
    var ads: Boolean
    var access: Access

    lateinit var interstitialAd: InterstitialAd
    /**
     * Stays null until AdColony fills the request made in onCreate, and is used only as the
     * fallback in interstitialAdShow.
     */
    var adcInterstitial: AdColonyInterstitial? = null
    lateinit var gson: Gson
    lateinit var prefs: SharedPreferences
    lateinit var `internal`: Internal
    lateinit var user: User
    lateinit var firebase: Firebase
    lateinit var res: Resources

    lateinit var crashlytics: FirebaseCrashlytics

    /**
     * Runs at construction, before onCreate, so these fields have values before any lateinit field
     * is set.
     */
    init {

        producao = true
        api = Api()
        currentCompany = CompanyBase()
        companies = ArrayList()
        cache = mutableMapOf()
        base64EncodedPublicKey = ""
        donation = Donation()
        validProducts = ArrayList()
        products = ArrayList()
        day = listOf("UTE")
        ads = true
        access = Access()

    }

    @SuppressLint("CommitPrefEdits")
    override fun onCreate() {
        super.onCreate()
        // Runs first so that App() returns this instance, because App.instance is lateinit and
        // throws until it is assigned.
        App.init(this)
        Database.init(this)
        CacheManager.init(this)
        TokenManager.init(this)
        Utils.init(this)

        firebase = Firebase(this)

        res = resources

        Core.setContext(baseContext)

        crashlytics = FirebaseCrashlytics.getInstance()

        // Sunday and Saturday each give one code, and Monday to Friday give "UTE" plus that day's
        // code, so a Wednesday gives ["UTE", "QUA"].
        day = when {
            Dates.today.isSunday() -> listOf("DOM")
            Dates.today.isMonday() -> listOf("UTE", "SEG")
            Dates.today.isTuesday() -> listOf("UTE", "TER")
            Dates.today.isWednesday() -> listOf("UTE", "QUA")
            Dates.today.isThursday() -> listOf("UTE", "QUI")
            Dates.today.isFriday() -> listOf("UTE", "SEX")
            Dates.today.isSaturday() -> listOf("SAB")
            else -> listOf("UTE")
        }

        gson = GsonBuilder()
                .registerTypeAdapterFactory(NullStringToEmptyAdapterFactory<Any?>())
                .create()

        // configure runs before requestInterstitial, and the ad arrives later through the
        // listener, so adcInterstitial can still be null when the first ad is due.
        AdColony.configure(this, "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID")
        AdColony.requestInterstitial("ADCOLONY_ZONE_ID", object : AdColonyInterstitialListener() {
            override fun onRequestFilled(ad: AdColonyInterstitial?) {
                adcInterstitial = ad
            }
        })

        MobileAds.initialize(this)
        interstitialAd = InterstitialAd(applicationContext)
        // Real ad unit only on the production database, test unit otherwise
        interstitialAd.adUnitId = if (firebase.ROOT_BASE.contains("pro")) {
            getString(R.string.ad_main_interstitial)
        } else {
            "ca-app-pub-3940256099942544/6300978111"
        }
        user = User(this)
        user.auth = FirebaseAuth.getInstance()

        prefs = applicationContext.getSharedPreferences("br.com.garnovio.japassou.prefs", Context.MODE_PRIVATE)
        `internal` = Internal(SharedData())
        // Loaded before the prefs are cleared below, so its values survive the wipe and can be
        // copied into the new settings.
        val oldSettings = Settings(prefs)
        oldSettings.load()
        settings = Settings(prefs)

        // Preferences from older versions are wiped; previously loaded values are carried over
        if (prefs.getInt("version", 0) < 307) {
            // A missing version reads as 0, so a first install also takes this branch, while a
            // stored 307 or higher goes to load().
            prefs.edit().clear().apply()
            prefs.edit()
                    .putInt("version", 307).apply()
            // settings is not loaded in this branch, so any property not copied here keeps
            // whatever Settings(prefs) starts with.
            settings.adsShowAfter = oldSettings.adsShowAfter
            settings.adsTimeBetween = oldSettings.adsTimeBetween
            settings.dismissedMessages = oldSettings.dismissedMessages
            settings.favorities = oldSettings.favorities
            settings.layout = oldSettings.layout
            settings.acceptTerms = oldSettings.acceptTerms
            settings.acceptPrivacy = oldSettings.acceptPrivacy
            settings.isIntroShown = oldSettings.isIntroShown
            settings.alreadyRated = oldSettings.alreadyRated
            settings.rateTimeout = oldSettings.rateTimeout
            settings.userType = oldSettings.userType
            settings.userCompany = oldSettings.userCompany
            settings.shortcuts = oldSettings.shortcuts
            settings.usedTimes = oldSettings.usedTimes
            settings.donateDays = oldSettings.donateDays
            settings.cache = oldSettings.cache
            settings.companies = oldSettings.companies
        } else {
            settings.load()
        }
        // Assigned after both branches so that it reflects either the loaded or the migrated
        // settings.
        this.cache = settings.cache
        user.alarms = settings.alarms
        // uid is set only when FirebaseAuth already has a signed-in user, and otherwise keeps its
        // earlier value.
        user.auth.currentUser?.let { settings.uid = it.uid }

        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // NotificationChannel exists only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id1 = "channel_1000"
            val name1 = "Compartilhamento de posição"
            val channel1 = NotificationChannel(id1, name1, NotificationManager.IMPORTANCE_LOW)
            channel1.enableLights(true)
            channel1.lightColor = Color.GREEN

            val id2 = "channel_2000"
            val name2 = "Alertas de horário"
            val channel2 = NotificationChannel(id2, name2, NotificationManager.IMPORTANCE_LOW)
            channel2.enableLights(true)
            channel2.lightColor = Color.GREEN

            // Creating a channel whose ID already exists does not reset the importance the user
            // chose, so calling this on every start keeps user changes.
            notificationManager.createNotificationChannel(channel1)
            notificationManager.createNotificationChannel(channel2)
        }
    }

    fun setupInterstitialAd() {
        val adRequestInterstitial = AdRequest.Builder().build()
        // Skips the request while an ad is already loaded, so a ready ad is not replaced, and it
        // never requests a new AdColony ad.
        if (!interstitialAd.isLoaded) {
            interstitialAd.loadAd(adRequestInterstitial)
        }
    }

    fun interstitialAdShow() {
        val now = Dates.today.time
        // adsTimeBetween is in minutes: with now = 1,000,000 ms and adsTimeBetween = 5,
        // adsShowAfter becomes 1,300,000, and calls before then do nothing. The time moves forward
        // before either ad is checked, so a call with no ad ready still starts the wait.
        if (settings.adsShowAfter < now) {
            settings.adsShowAfter = now + (settings.adsTimeBetween * 60 * 1000)
            if (interstitialAd.isLoaded) {
                interstitialAd.show()
            } else {
                // Used only when AdMob has nothing loaded, and if the AdColony request was never
                // filled the ?. call shows nothing.
                adcInterstitial?.show()
            }
        }
    }
}
