/*
 * Base activity that screens inherit for shared window, toolbar, progress and messaging setup. It
 * forces portrait and fullscreen, runs coroutines on a Job tied to the activity's life, and
 * registers with the default EventBus between onStart and onStop. While registered, the @Subscribe
 * handlers at the bottom drive the progress overlay, toasts and the location-sharing cancel
 * button. The toolbar, progress and toast helpers look views up by fixed ids such as main_toolbar,
 * main_progress and main_progress_message, so a subclass layout must contain them before calling
 * those helpers. app and job are lateinit and assigned in onCreate, so nothing may touch them
 * before super.onCreate has run in a subclass.
 */
package br.com.garnovio.japassou

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.events.LocationActivity_LocationUpdateEvent
import br.com.garnovio.japassou.events.MainActivity_CompanyOpenEvent
import br.com.garnovio.japassou.events.MainActivity_ProgressHideEvent
import br.com.garnovio.japassou.events.MainActivity_ProgressShowEvent
import br.com.garnovio.japassou.events.MainActivity_ToastyShowEvent
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDate
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.CompanyBase
import br.com.garnovio.japassou.models.Message
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.services.LocationService
import br.com.garnovio.japassou.views.Chronometer

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.qhutch.elevationimageview.ElevationImageView
import com.tapadoo.alerter.Alerter

import khronos.Dates

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.drakeet.support.toast.ToastCompat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

import pyxis.uzuki.live.richutilskt.utils.inflate

/**
 * Implementing CoroutineScope lets the bare launch in initMessages use coroutineContext, so those
 * coroutines belong to job.
 */
open class AppParentCompatActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Assigned from App() in onCreate; the shared flags read below (internal, settings, firebase,
     * gson, ads, producao) all come through it.
     */
    lateinit var app: JPApplication
    /**
     * Parent of every coroutine launched through this scope; onDestroy cancels it so pending work
     * such as the message fetch stops with the activity.
     */
    lateinit var job: Job

    /**
     * Recomputed on each access, combining the current job with Dispatchers.Main so launched
     * coroutines resume on the UI thread unless they switch context.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the portrait request is in place before the framework's
        // creation work and any subclass content.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        app = App()
        job = Job()

        // Default window: fullscreen, with the keyboard laid over the content instead of resizing
        // it; FLAG_FORCE_NOT_FULLSCREEN is cleared so it cannot override the fullscreen flag.
        window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        //ajustar teclado para contact e whatsapp activities
        if ("(whatsapp|contact)".toRegex().containsMatchIn(this.localClassName.tlc())) {
            // The regex is lowercase and case-sensitive and is matched against the tlc form of the
            // local class name; on a match the defaults above are reversed so text fields can move
            // above the keyboard.
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The last setSoftInputMode call wins, so this replaces the ADJUST_NOTHING set earlier
            // in onCreate.
            window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        }

    }

    /**
     * Runs on every return to the activity, so the cancel button state and the connectivity check
     * are re-evaluated each time.
     */
    override fun onResume() {

        super.onResume()

        //Configurações do component do FAB para o LocationService
        findViewById<FloatingActionButton>(R.id.main_fab_cancel)?.let { fab ->
            fab.hide()
            // The FAB is optional in layouts, and findViewById returns null when it is absent,
            // which skips the block; otherwise it is hidden first and shown again only while
            // app.internal.isSharing is true.
            if (app.internal.isSharing)
                fab.show()
            // Tapping does not stop the service itself; it sends the stop action string to
            // LocationService through startService and leaves the rest to the service.
            fab.setOnClickListener {
                Intent(this, LocationService::class.java).apply {
                    action = "br.com.garnovio.japassou.action.stop"
                    startService(this)
                }
            }
        }

        // With no connection the dialog cannot be cancelled, and its single button exits the whole
        // app, so the user cannot continue offline.
        if (!NetworkUtils.isConnected()) {
            alert {
                message = "Parece que você está com o WIFI ou 4G desligados, verifique.".asHtml()
                isCancelable = false
                positiveButton("Sair") {
                    AppUtils.exitApp()
                }
            }.show()
        }

    }

    override fun onStart() {
        super.onStart()
        // Registration here and unregistration in onStop form a pair, so events arrive only while
        // the activity is started; EventBus needs at least one @Subscribe method on the class,
        // which the handlers below provide.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Any restore from saved state relaunches the app through AppUtils instead of continuing
        // with the restored activity.
        AppUtils.relaunchApp(true)
    }

    /**
     * Assumes main_toolbar exists. The up arrow simply finishes the activity, and bringToFront
     * keeps the toolbar drawn above overlapping views such as main_company_background.
     */
    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        this.findViewById<Toolbar>(R.id.main_toolbar).setNavigationOnClickListener {
            this.finish()
        }
        this.findViewById<Toolbar>(R.id.main_toolbar).bringToFront()
    }

    /**
     * Update toolbar, title, subtitle and icon
     */
    fun setupToolbar(
        currentCompany: CompanyBase? = null,
        title: String = "",
        subtitle: String = "<i>JáPassou</i>",
        icon: Int = -1
    ) {

        // Each call runs initToolbar again, so repeated setupToolbar calls reinstall the action
        // bar and the navigation listener.
        initToolbar()

        // Without a company the gradient and title come from app resources; with one they come
        // from the company's colors and name.
        if (currentCompany == null) {

            // Gradient from top-left to bottom-right: colorPrimary followed by three
            // colorPrimaryDark stops. If resolving the colors throws, a fixed list of five hex
            // colors is used instead.
            val colors = try {
                intArrayOf(
                    R.color.colorPrimary.asColor(),
                    R.color.colorPrimaryDark.asColor(),
                    R.color.colorPrimaryDark.asColor(),
                    R.color.colorPrimaryDark.asColor()
                )
            } catch (e: Exception) {
                intArrayOf(
                    "#445a64".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor()
                )
            }

            val bg = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                colors
            )

            // The background view is optional, so the gradient is only applied when the layout has
            // it.
            if (this.findViewById<View>(R.id.main_company_background) != null) {
                this.findViewById<View>(R.id.main_company_background).background = bg
            }

            // Posted so the title is set after the toolbar's pending layout work. The default
            // subtitle "<i>JáPassou</i>" renders in italics through asHtml, while in this branch
            // the title is set as plain text.
            this.findViewById<Toolbar>(R.id.main_toolbar).post {

                supportActionBar?.apply {
                    this.title = if (title.isEmpty()) "JáPassou?" else title
                    this.subtitle = subtitle.asHtml()
                }

            }

            // -1 means no icon was given; in this branch the bus image is then hidden, whereas the
            // company branch picks a drawable by name.
            when (icon) {
                -1 -> this.findViewById<ElevationImageView>(R.id.main_toolbar_bus).hide()
                else -> this.findViewById<ElevationImageView>(R.id.main_toolbar_bus)
                    .setImageResource(icon)
            }

        } else {

            // The company's backgroundColorID leads and its toolbarColorID fills the other three
            // stops, falling back to the fixed colors if either cannot be resolved.
            val colors = try {
                intArrayOf(
                    currentCompany.backgroundColorID.asColor(),
                    currentCompany.toolbarColorID.asColor(),
                    currentCompany.toolbarColorID.asColor(),
                    currentCompany.toolbarColorID.asColor()
                )
            } catch (e: Exception) {
                intArrayOf(
                    "#445a64".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor(),
                    "#1b343f".asColor()
                )
            }

            val bg = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                colors
            )

            if (this.findViewById<View>(R.id.main_company_background) != null) {
                this.findViewById<View>(R.id.main_company_background).background = bg
            }

            this.findViewById<Toolbar>(R.id.main_toolbar).post {

                supportActionBar?.apply {
                    // An empty title falls back to the company name; for example
                    // setupToolbar(company) shows currentCompany.name. Either value passes through
                    // asHtml.
                    this.title =
                        when (title.isEmpty()) {
                            false -> title
                            true -> currentCompany.name
                        }.asHtml()

                    this.subtitle = subtitle.asHtml()

                }

            }

            // With icon -1, the drawable is found by the name "ic_onibus_" plus the tlc form of
            // nameF; getIdentifier returns 0 when no drawable has that name.
            this.findViewById<ElevationImageView>(R.id.main_toolbar_bus).setImageResource(
                when (icon) {
                    -1 -> resources.getIdentifier(
                        "ic_onibus_${currentCompany.nameF.tlc()}",
                        "drawable",
                        packageName
                    )
                    else -> icon
                }
            )

        }

    }

    /**
     * Show progress
     */
    fun progressShow(
        message: String = ""
    ) {

        // The chronometer restarts and the message is replaced on every call, even when the
        // overlay is already showing.
        this.findViewById<Chronometer>(R.id.main_progress_chronometer).start()

        this.findViewById<TextView>(R.id.main_progress_message).text = message.asHtml()

        // Only on the first show: touches on the whole window are blocked until progressHide
        // clears FLAG_NOT_TOUCHABLE. The overlay then fades in over 200 ms while the message
        // slides in from 1000 px to the right over 300 ms.
        if (!this.findViewById<RelativeLayout>(R.id.main_progress).isShown) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            this.findViewById<RelativeLayout>(R.id.main_progress).alpha = 0F
            this.findViewById<RelativeLayout>(R.id.main_progress).show()

            // ViewPropertyAnimator starts on its own, so no start() call is needed here.
            this.findViewById<RelativeLayout>(R.id.main_progress).animate().alpha(1F).setDuration(200L)

            ViewAnimator
                .animate(this.findViewById<TextView>(R.id.main_progress_message))
                .translationX(1000F, 0F)
                .alpha(0F, 1F)
                .decelerate()
                .duration(300L)
                .start()
        }
    }

    /**
     * Hide progress
     */
    fun progressHide(
        listener: (() -> Unit)? = {},
        tag : String = ""
    ) {

        // Touches are re-enabled at once, before the exit animations run.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        this.findViewById<Chronometer>(R.id.main_progress_chronometer).stop()

        // The steps are chained: the message slides 1000 px left and fades over 300 ms, then its
        // text is cleared, then the overlay fades over 200 ms and is hidden, and only then does
        // the listener run. The listener therefore fires about 500 ms after the call.
        ViewAnimator
            .animate(this.findViewById<TextView>(R.id.main_progress_message))
            .translationX(0F, -1000F)
            .alpha(1F, 0F)
            .accelerate()
            .duration(300L)
            .onStop {

                // progressUpdate checks for this empty text to decide whether to animate the
                // message in again.
                this.findViewById<TextView>(R.id.main_progress_message).text = ""

                ViewAnimator
                    .animate(this.findViewById<RelativeLayout>(R.id.main_progress))
                    .alpha(1F, 0F)
                    .duration(200)
                    .onStop {

                        this.findViewById<RelativeLayout>(R.id.main_progress).hide()

                        // The default listener is an empty lambda; passing null skips the
                        // callback.
                        listener?.invoke()

                    }.start()

            }.start()

    }

    /**
     * Update progress
     */
    fun progressUpdate(message: String = "") {

        // Does nothing unless the overlay is showing. For example, after progressShow("") a call
        // to progressUpdate("Carregando") slides the text in, and later updates only swap the
        // text.
        if (this.findViewById<RelativeLayout>(R.id.main_progress).isShown) {

            if (this.findViewById<TextView>(R.id.main_progress_message).text.isEmpty()) {
                ViewAnimator
                    .animate(this.findViewById<TextView>(R.id.main_progress_message))
                    .translationX(1000F, 0F)
                    .alpha(0F, 1F)
                    .decelerate()
                    .duration(300L)
                    .start()
            }

            this.findViewById<TextView>(R.id.main_progress_message).text = message.asHtml()

        }

    }

    /**
     * Show toast with custom colors
     */
    fun toastyShow(type: String = "n", message: String, duration: Long = 4000
        , listener: () -> Unit = {}
    ) {
        // The toast always uses LENGTH_LONG; the duration parameter only sets when the listener
        // runs, 4000 ms after show by default.
        val toast = ToastCompat.makeText(applicationContext, message.asHtml(), ToastCompat.LENGTH_LONG)
        val view = toast.view

        // The frame is set as the background, then wrapped and mutated so the tint below stays on
        // this toast's drawable.
        val icon = android.R.drawable.toast_frame.asDrawable()

        view?.background = icon
        val background = view?.background
        val wrappedDrawable = DrawableCompat.wrap(background!!)
        val mutableColorDrawable = wrappedDrawable.mutate()
        val textView = view?.findViewById<TextView>(android.R.id.message)
        textView?.setTextColor(Color.WHITE)
        textView?.gravity = Gravity.CENTER_HORIZONTAL
        textView?.setShadowLayer(0F, 0F, 0F, Color.WHITE)
        textView?.setPadding(2.dp(), 2.dp(), 2.dp(), 2.dp())

        // Recognised types are e, s, w, i and n; any other string leaves the frame untinted.
        when (type) {
            "e" -> DrawableCompat.setTint(mutableColorDrawable, R.color.error_background.asColor())
            "s" -> DrawableCompat.setTint(mutableColorDrawable, R.color.success_background.asColor())
            "w" -> DrawableCompat.setTint(mutableColorDrawable, R.color.warning_background.asColor())
            "i" -> DrawableCompat.setTint(
                mutableColorDrawable,
                R.color.information_background.asColor()
            )
            "n" -> DrawableCompat.setTint(mutableColorDrawable, R.color.normal_background.asColor())
        }
        toast.show()
        // Handler() binds to the calling thread's looper. The listener fires after the duration
        // whether or not the toast is still on screen.
        Handler().postDelayed({
            listener()
        }, duration)
    }

    fun alerterShow(
        type: String = "n", message: String, duration: Long = 4000,
        listener: () -> Unit = {}
    ) {

        // Unlike toastyShow, the duration here controls how long the banner stays up, and the hide
        // listener runs when it closes by timeout or by swipe.
        val alerter = Alerter.create(this)
            .setDuration(duration)
            .setText(message)
            .enableSwipeToDismiss()
            .enableIconPulse(false)

        alerter.setOnHideListener {
            listener()
        }

        // Type n only sets a background with no icon; an unrecognised type keeps Alerter's default
        // look.
        when (type) {
            "e" -> {
                alerter
                    .setIcon(R.drawable.ic_error_black_24dp)
                    .setBackgroundColorRes(R.color.error_background)
            }
            "s" -> {
                alerter
                    .setIcon(R.drawable.ic_success_black_24dp)
                    .setBackgroundColorRes(R.color.success_background)
            }
            "w" -> {
                alerter
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .setBackgroundColorRes(R.color.warning_background)
            }
            "i" -> {
                alerter
                    .setIcon(R.drawable.ic_information_black_24dp)
                    .setBackgroundColorRes(R.color.information_background)
            }
            "n" -> alerter.setBackgroundColorRes(R.color.normal_background)
        }

        alerter.show()

    }

    /**
     * Inicalizar verificação por Mensagens
     */
    fun initMessages(company: String): Job {

        // Returns the Job so callers can cancel the check. The network reads run on IO and the
        // result is handled back on Main.
        return launch(context = Dispatchers.Main) {

            val json = withContext(Dispatchers.IO) {

                // messages.json is fetched only when publish.json returns exactly the string
                // "true"; anything else yields "".
                if ("true" == "${app.firebase.ROOT_BASE}/messages/publish.json".openUrl())
                    "${app.firebase.ROOT_BASE}/messages.json".openUrl()
                else ""

            }
            // An empty result means nothing is published or nothing came back, so no dialog
            // appears.
            if (json.isEmpty()) return@launch
            val msg = app.gson.fromJson(json, Message::class.java)

            // The id is compared case-insensitively with each entry of the ';'-joined dismissed
            // list. The message is shown up to and including its expiry day, and only for the
            // exact company passed in.
            if (
                app.settings.dismissedMessages.split(";").none { it.equals(msg.id, ignoreCase = true) } &&
                msg.expires.asDate() >= Dates.today && msg.company == company
            )
                alert {
                    title = msg.title.asHtml()
                    message = msg.text.asHtml()
                    isCancelable = false
                    positiveButton("OK") {}
                    negativeButton("Descartar") {
                        // Discard appends ";" plus the id, so "" becomes ";a1" and then ";a1;b2";
                        // the leading empty entry matches only an empty id. OK just closes, so the
                        // message appears again on the next check.
                        app.settings.dismissedMessages = "${app.settings.dismissedMessages};${msg.id}"
                    }
                }.show()

        }

    }

    /**
     * resume runs before the checks. The ad is loaded and animated only when both app.ads and
     * app.producao are true; otherwise it is hidden.
     */
    fun setupAds(ad: AdView) {
        ad.resume()
        if (!app.ads) {
            ad.hide()
            return
        }
        if (!app.producao) {
            ad.hide()
            return
        }
        ad.loadAd(AdRequest.Builder().build())
        // The ad slides up 100 px while fading in over 700 ms, then 7000 ms later it slides back
        // out over 700 ms, about 8.4 s in all.
        ViewAnimator.animate(ad)
            .alpha(0F, 1F)
            .translationY(100F, 0F)
            .duration(700L)
            .onStop {
                // Pausing once it is on screen stops the ad from refreshing during the 7 s it
                // stays visible.
                ad.pause()
                Handler().postDelayed({
                    ViewAnimator.animate(ad)
                        .alpha(1F, 0F)
                        .translationY(0F, 100F)
                        .duration(700L)
                        .start()
                }, 7000L)
            }
            .start()
    }

    /**
     * A position below 0 means nothing to select.
     */
    fun filterAvaliate(recycler: RecyclerView, position: Int) {
        if (position > -1) {
            recycler.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {

                    // Until the item at position is laid out, findViewHolderForAdapterPosition
                    // gives null and the !! throws. The catch then returns false, which cancels
                    // that frame, and the click is tried again on the next pre-draw. On success
                    // the listener removes itself so the click happens once.
                    override fun onPreDraw(): Boolean {
                        return try {
                            recycler.findViewHolderForAdapterPosition(position)!!
                                .itemView.performClick()
                            recycler.viewTreeObserver.removeOnPreDrawListener(this)
                            true
                        } catch (_: Exception) {
                            false
                        }
                    }

                })
        }
    }

    /**
     * Informar descrição do atalho a ser salvo.
     */
    fun initShortcutSaveDialog(
        company: String,
        filter: Map<String, String>,
        description: Spanned
    ) {

        // The suggested description is prefilled in its tuc form and fully selected, so typing
        // replaces it.
        val viewSearch = inflate(R.layout.dialog_shortcuts)
        viewSearch.findViewById<AutoCompleteTextView>(R.id.shortcut_description)
            .setText(description.toString().tuc())
        viewSearch.findViewById<AutoCompleteTextView>(R.id.shortcut_description).selectAll()
        alert {

            title = "Salvar atalho"
            isCancelable = false

            customView = viewSearch

            positiveButton("OK") { dialog ->

                val shortcuts = app.settings.shortcuts
                val typedDescription =
                    viewSearch.findViewById<AutoCompleteTextView>(R.id.shortcut_description).text.toString().trim()

                // The duplicate test is a substring match against the stored descriptions: an
                // existing "LINHA 10 CENTRO" blocks "LINHA 10". Because every string contains "",
                // an empty entry hits this warning whenever any shortcut exists; the blank warning
                // shows only when the list is empty.
                if (shortcuts.any {
                        it.description.contains(typedDescription)
                    }) {
                    //Verificar se já existe um atalho com esta descrição
                    toastyShow("w",
                        "Já existe um atalho com esta descrição, tente outra."
                    )
                } else if (typedDescription.isEmpty()) {
                    //Verificar se a descrição foi informada
                    toastyShow("w"
                        , "Descrição não pode ficar em branco, verifique.")
                } else {

                    // The description is stored in its tuc form, and the filter map is serialized
                    // to JSON with gson so the shortcut can rebuild it later.
                    shortcuts.add(
                        Shortcut(
                            typedDescription.tuc(),
                            company,
                            app.gson.toJson(filter)
                        )
                    )

                    // The modified list is written back through the settings property.
                    app.settings.shortcuts = shortcuts

                    toastyShow("s", "Atalho salvo com sucesso.")

                }

                // The dialog closes after every outcome, including the warnings, so the user must
                // reopen it to try again.
                dialog.dismiss()

            }

            negativeButton("Cancelar") {
                it.cancel()
            }

        }.show()

    }

    /**
     * Verificar se o tracking de localização foi iniciado
     */
    fun initLocation() {
        // The flag is cleared before navigating, so LocationActivity opens only once per
        // notification entry.
        if (app.internal.fromNotification) {
            app.internal.fromNotification = false
            this.startActivity<LocationActivity>()
        }
    }

    fun requestPermissions(permissions: List<String>, listener: (Boolean, Boolean) -> Unit) {
        Dexter.withActivity(this)
            .withPermissions(permissions)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {

                    // The second flag is true only for a permanent denial, as in requestPermission.
                    // If some permission is denied but none permanently, the listener is never
                    // called.
                    if (report!!.areAllPermissionsGranted()) listener(true, false)

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied) listener(false, true)
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>, token: PermissionToken?
                ) {
                    // Continuing without showing a rationale lets the system permission dialog
                    // appear straight away.
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener {
                Toast.makeText(applicationContext, "Ocorreu um erro! ", Toast.LENGTH_SHORT).show()
            }
            .onSameThread()
            .check()
    }

    /**
     * Every outcome reaches the listener as (granted, permanentlyDenied): (true, false), (false,
     * true) or (false, false).
     */
    fun requestPermission(permission: String, listener: (Boolean, Boolean) -> Unit) {
        Dexter.withActivity(this)
            .withPermission(permission)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    listener(true, false)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    if (response!!.isPermanentlyDenied) listener(false, true)
                    else listener(false, false)
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest, token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }

            }).check()
    }

    // navigating user to app settings
    fun showSettingsDialog(msg: String = "Permissão necessária para o correto funcionamento do aplicativo") {
        // The positive button sends the user to this app's system settings page through
        // openSettings.
        alert {
            title = "Permissão"
            message = msg
            positiveButton("Ir para as configurações") {
                it.cancel()
                openSettings()
            }
            negativeButton("Cancelar") {
                it.cancel()
            }
        }.show()
    }

    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Opens this package's details screen; subclasses can match request code 101 in
        // onActivityResult.
        startActivityForResult(intent, 101)
    }


    /**
     * Events from EventBus
     */
    @Subscribe
    open fun onEvent(event: LocationActivity_LocationStopEvent) {
        // The current share id is removed from the shares list. fromNotification is reset only
        // when the layout has the FAB.
        app.internal.shares.remove(app.internal.sharedData.id)
        findViewById<FloatingActionButton>(R.id.main_fab_cancel)?.let { fab ->
            app.internal.fromNotification = false
            fab.hide()
        }
        // Hook for subclasses to refresh their list; the base version does nothing.
        reloadList()
        // Reasons 0 to 4 each map to one message, and reason 2 is shown as an error; any other
        // value shows nothing.
        when(event.reason) {
            0 -> toastyShow("i"
                , "Você já desceu do ônibus?<br>Parando compartilhamento.")
            1 -> toastyShow("i"
                , "Acabou o tempo do compartilhamento.")
            2 -> toastyShow("e"
                , "Acharam algum problema no teu compartilhamento, por isso ele foi parado.")
            3 -> toastyShow("i"
                , "A linha parou de ser compartilhada.")
            4 -> toastyShow("i"
                , "Bah<br>o criador te negativou. Parando o compartilhamento.")
        }
    }

    @Subscribe
    open fun onEvent(event: MainActivity_ProgressShowEvent) {
        progressShow()
    }

    @Subscribe
    open fun onEvent(event: MainActivity_ProgressHideEvent) {
        // The overlay stays open while fromShortcut or fromNotification is set; it is hidden only
        // when both are false.
        if (app.internal.fromShortcut.not()) {
            // Manter progresso aberto quando é uma solicitação de reload vinda da notificação
            if (app.internal.fromNotification.not()) {
                progressHide(tag = "MainActivity_ProgressHideEvent.${event.message}")
            }
        }
    }

    @Subscribe
    open fun onEvent(event: MainActivity_ToastyShowEvent) {
        // Uses toastyShow's default 4000 ms listener delay and its empty listener.
        toastyShow(event.type, message = event.message)
    }
    /**
     * Empty by default; subclasses override it to react to location updates.
     */
    @Subscribe
    open fun onEvent(event: LocationActivity_LocationUpdateEvent) {}

    /**
     * Empty by default; subclasses override it to open a company.
     */
    @Subscribe
    open fun onEvent(event: MainActivity_CompanyOpenEvent) {}

    /**
     * Called by the stop-event handler; subclasses override it to rebuild their content.
     */
    open fun reloadList() {}

}
