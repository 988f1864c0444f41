/*
 * Runs the app's home screen: it asks CompanyPresenter for the companies, splits the result by the
 * stored user type into a favourites strip and a main list, and opens a per-company screen when a
 * row, favourite, shortcut, notification or event asks for one. onCreate builds the sliding
 * drawer, may show the rating and donation prompts, starts the company request and fires a
 * background login whose token goes to TokenManager. The presenter calls back into
 * updateCompanies, which runs chooseUserType and then initRecycler; setFavorite rewrites the
 * stored favourites string and re-sorts through that same path. openCompany writes the theme,
 * colours and layout into the shared app.currentCompany before starting the target activity with a
 * "filter" extra, so the target has to read that shared object.
 */
package br.com.garnovio.japassou

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.adapters.CompaniesAdapter
import br.com.garnovio.japassou.adapters.FavoritesAdapter
import br.com.garnovio.japassou.adapters.MenusAdapter
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.data.network.TokenManager
import br.com.garnovio.japassou.data.network.services.AuthService
import br.com.garnovio.japassou.empresas.caxiense.CaxienseActivity
import br.com.garnovio.japassou.empresas.citral.CitralActivity
import br.com.garnovio.japassou.empresas.feitoria.FeitoriaActivity
import br.com.garnovio.japassou.empresas.guaiba.GuaibaActivity
import br.com.garnovio.japassou.empresas.hamburguesa.HamburguesaActivity
import br.com.garnovio.japassou.empresas.leopoldense.LeopoldenseActivity
import br.com.garnovio.japassou.empresas.metroplan.MetroplanActivity
import br.com.garnovio.japassou.empresas.real.RealActivity
import br.com.garnovio.japassou.empresas.sinoscap.SinoscapActivity
import br.com.garnovio.japassou.empresas.sogal.SogalActivity
import br.com.garnovio.japassou.empresas.sogil.SogilActivity
import br.com.garnovio.japassou.empresas.soul.SoulActivity
import br.com.garnovio.japassou.empresas.stadtbus.StadtbusActivity
import br.com.garnovio.japassou.empresas.teu.TeuActivity
import br.com.garnovio.japassou.empresas.transbus.TransbusActivity
import br.com.garnovio.japassou.empresas.transcal.TranscalActivity
import br.com.garnovio.japassou.empresas.trensurb.TrensurbActivity
import br.com.garnovio.japassou.empresas.veppo.VeppoActivity
import br.com.garnovio.japassou.empresas.viamao.ViamaoActivity
import br.com.garnovio.japassou.empresas.vicasa.VicasaActivity
import br.com.garnovio.japassou.empresas.vimsa.VimsaActivity
import br.com.garnovio.japassou.empresas.visate.VisateActivity
import br.com.garnovio.japassou.events.MainActivity_CompanyOpenEvent
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.facebookLink
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.whatsapp
import br.com.garnovio.japassou.models.CompanyBase
import br.com.garnovio.japassou.models.MenuBase
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.mvp.CompanyPresenter
import br.com.garnovio.japassou.views.OutlineProvider

import com.blankj.utilcode.util.AppUtils
import com.squareup.picasso.Picasso
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import kotlinx.android.synthetic.main.activity_main3.*
import kotlinx.android.synthetic.main.menu_left_drawer.*
import kotlinx.android.synthetic.main.dialog_donation.view.*
import kotlinx.android.synthetic.main.dialog_user_type.view.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

import okhttp3.Credentials

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.noButton
import org.jetbrains.anko.share
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.yesButton

import pyxis.uzuki.live.richutilskt.utils.inflate

class MainActivity3 : BaseViewActivity() {

    /**
     * Attached to this activity in onCreate before any request, so that the presenter can fill
     * app.companies and then call updateCompanies back.
     */
    private val presenter: CompanyPresenter = CompanyPresenter()

    /**
     * This same MutableList instance is handed to FavoritesAdapter in initRecycler, so clearing
     * and refilling it in chooseUserType changes the data that adapter holds.
     */
    private var favoritesList: MutableList<CompanyBase> = mutableListOf()

    /**
     * Both adapters are created anew on every initRecycler call, so each refresh or favourite
     * toggle swaps in fresh adapters instead of updating the old ones.
     */
    private lateinit var companiesAdapter: CompaniesAdapter
    private lateinit var favoritesAdapter: FavoritesAdapter

    /**
     * Built in onCreate; onBackPressed and the menu button both read isMenuOpened, so neither may
     * run before onCreate has injected the drawer.
     */
    private lateinit var slidingMenu: SlidingRootNav

    private var viaAction: Boolean = false


    /* ACTIVITY ******************************************************************** */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before any synthetic view property such as main_toolbar is touched, because
        // those properties look up views in the content set here.
        setContentView(R.layout.activity_main3)

        // Attaching comes before retrieveCompanies further down, so the presenter's callback
        // already has an activity to report to.
        this.presenter.attachActivity(this)

        setupToolbar(title = R.string.app_title.asString(), subtitle = "<i>METROPOLITANO</i>")

        // The drawer wraps the content view and adds a toggle to main_toolbar; withSavedState
        // restores whether it was open when the activity is recreated.
        slidingMenu = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(main_toolbar)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .withDragDistance(240) //Horizontal translation of a view.
                .withRootViewScale(0.7f) //Content view's scale will be interpolated between 1f and 0.7f.
                .withRootViewElevation(10) //Content view's elevation will be interpolated between 0 and 10dp.
                .withRootViewYTranslation(4) //Content view's translationY will be interpolated between 0 and 4.
                .inject()

        // Four gradient stops, the primary colour followed by the dark colour three times, so the
        // dark shade fills most of the diagonal from top-left to bottom-right.
        val colors: IntArray = intArrayOf(R.color.colorPrimary.asColor(), R.color.colorPrimaryDark.asColor(), R.color.colorPrimaryDark.asColor(), R.color.colorPrimaryDark.asColor())

        val gd = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)

        // This container belongs to menu_left_drawer, which only becomes part of the hierarchy
        // through inject() above, so the lookup has to follow the builder.
        val navContainer = findViewById<RelativeLayout>(R.id.main_left_drawer_container)

        navContainer.background = gd as Drawable?

        initMessages("all")

        // showRatingDialog also increments usedTimes, so the donation check that follows sees the
        // new count; for example a stored 9 becomes 10, and with donateDays 5 the donation prompt
        // then appears.
        showRatingDialog()

        showDonationDialog()

        // Sets the list's layout manager before retrieveCompanies can deliver data to
        // initRecycler.
        initViews()

        initListeners()

        retrieveCompanies()

        // The login runs on the IO dispatcher in GlobalScope, so it is not tied to this activity
        // and carries on if the screen is closed; Credentials.basic turns the stored user and pass
        // into a Basic authorization header value.
        GlobalScope.launch(Dispatchers.IO) {
            val auth = Credentials.basic(this@MainActivity3.app.access.user, this@MainActivity3.app.access.pass)

            try {
                val request = RetrofitBuilder.retrofit.create(AuthService::class.java)
                // await suspends until the deferred call finishes. A null result fails the !! and,
                // like any network error, ends in the catch, which only records the exception, so
                // TokenManager is not updated on failure.
                val result = request.loginAsync(auth).await()
                TokenManager.save(result!!)
            } catch (ex: Exception) {
                App.invoke().crashlytics.recordException(ex)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Rebuilt on every resume so the rating entry and the account-specific entries follow the
        // current settings and signed-in user.
        setupDrawer()

        if (app.settings.searchesChanged) {
            app.settings.searchesChanged = false
        }

        // A plain launch carries no action and only hides the progress view; an action set by an
        // alarm or a shared notification routes to another screen instead.
        if (intent.action.isNullOrEmpty()) {
            this.progressHide()
        } else {
            when(intent.action) {
                "br.com.garnovio.japassou.action.alarm" -> {
                    this.startActivity<NotificationsActivity>()
                }

                "br.com.garnovio.japassou.action.alarmtriggered" -> {
                    // Set before NotificationsActivity starts, so that screen can tell an alarm
                    // actually fired apart from a plain open.
                    this.app.internal.alarmTriggered = true
                    this.startActivity<NotificationsActivity>()
                }

                "br.com.garnovio.japassou.action.share" -> {
                    // The search to open was stored in app.internal beforehand; when it is null
                    // nothing opens, and fromNotification stays true either way.
                    this.app.internal.fromNotification = true
                    val search = app.internal.search
                    if (search != null) {
                        this.openCompany(search, null)
                    }
                }
            }

        }

        // Clearing the action keeps a later onResume, such as returning from the screen opened
        // here, from routing to it again.
        intent.action = ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // These request codes match the ones used in initListeners: 10007 comes back from the
        // profile screen, 10008 from shortcuts and 10009 from notifications.
        when (requestCode) {
            10007 -> {
                try {
                    // The !! throws if the drawable can't be loaded, which lands in the catch
                    // below along with any Picasso error.
                    val placeholder = R.drawable.ic_account_black_24dp.asDrawable()!!

                    // Reloads the photo of whoever is signed in now, since the profile screen may
                    // have changed the account.
                    Picasso.get()
                            .load(app.user.auth.currentUser?.photoUrl)
                            .placeholder(placeholder)
                            .into(main_profile)
                } catch (e: Exception) {
                    // On failure, any request still pending for the profile image view is dropped.
                    Picasso.get().cancelRequest(main_profile)
                }
            }

            10008 -> {
                // Only result code 3003 carries a shortcut; any other result, including leaving
                // the screen with back, opens nothing.
                if (resultCode != 3003) return

                // The extra holds a Shortcut serialized as JSON text; an empty string is mapped to
                // null instead of being decoded.
                val str = data?.extras?.getString("shortcut")!!

                val shortcut: Shortcut? = when (str) {
                    "" -> null
                    else -> json.decodeFromString<Shortcut?>(str)
                }

                // Opened with no shared view, the same way a list tap would open it but using the
                // shortcut's company name and filter.
                this.openCompany(arg  = shortcut!!, view = null)
            }

            10009 -> {
                // Handled exactly like 10008: only result 3003 is read, and its JSON shortcut
                // opens a company.
                if (resultCode != 3003) return

                val str = data?.extras?.getString("shortcut")!!

                val shortcut: Shortcut? = when (str) {
                    "" -> null
                    else -> json.decodeFromString<Shortcut?>(str)
                }

                this.openCompany(arg  = shortcut!!, view = null)
            }
        }
    }

    override fun onBackPressed() {
        // Back closes the drawer first; with the drawer shut and a load in progress, it hides the
        // progress view and lets the request continue; only otherwise does it call
        // AppUtils.exitApp, which ends the app rather than just this activity.
        if (slidingMenu.isMenuOpened) { slidingMenu.closeMenu(true) } else {
            if (main_progress.isShown) {
                progressHide()
                toastyShow("i","A tarefa continuará em background.")
            } else {
                AppUtils.exitApp()
            }
        }
    }


    /* INITIALIZERS ******************************************************************** */

    private fun initViews() {
        // A vertical list whose fall-down animation is replayed by scheduleLayoutAnimation each
        // time initRecycler sets a new adapter.
        main_companies_list.layoutManager = LinearLayoutManager(this)
        main_companies_list.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
        // Declares that adapter changes don't alter the RecyclerView's own size, so it skips
        // re-measuring itself on item changes.
        main_companies_list.setHasFixedSize(true)

        try {
            val placeholder = R.drawable.ic_account_black_24dp.asDrawable()!!

            Picasso.get()
                    .load(app.user.auth.currentUser?.photoUrl)
                    .placeholder(placeholder)
                    .into(main_profile)
        } catch (e: Exception) {
            Picasso.get().cancelRequest(main_profile)
        }
    }

    fun initListeners() {
        val mainShadow = OutlineProvider(0f, 0)

        val detailShadow = OutlineProvider(50f, 0)

        main_companies_list.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(-1) is false only when the list is at its top, so the
                // toolbar shadow is hidden there and shown once content scrolls beneath the
                // toolbar.
                if (!recyclerView.canScrollVertically(-1)) {
                    toolbar_container_shadow.hide()
                } else {
                    toolbar_container_shadow.show()
                }
            }
        })

        // Pull-to-refresh requests the companies again; the refresh spinner is turned off in
        // updateCompanies, and only when the list came back non-empty.
        main_companies_refresh.setOnRefreshListener { retrieveCompanies() }

        main_menu_app.setOnClickListener {
            if (slidingMenu.isMenuOpened) { slidingMenu.closeMenu(true) } else {
                slidingMenu.openMenu(true)
            }
        }

        // Shortcuts and notifications are opened for a result, so a shortcut picked there comes
        // back through onActivityResult and opens a company here.
        main_shortcuts.setOnClickListener { this.startActivityForResult<ShortcutsActivity>(10008) }

        main_notifications.setOnClickListener { this.startActivityForResult<NotificationsActivity>(10009) }

        main_profile.setOnClickListener { this.startActivityForResult<ProfileActivity>(10007) }
    }


    /* FUNCTIONS ******************************************************************** */

    private fun retrieveCompanies() {
        // The progress view is hidden again in updateCompanies once the presenter reports back.
        this.progressShow()

        presenter.retrieveCompanies()
    }

    /**
     * The presenter's callback. Progress is hidden first, so it clears even when no companies
     * arrived; with an empty list the method stops and the lists keep their previous contents.
     */
    override fun updateCompanies(message: String) {
        this.progressHide()

        if (app.companies.isEmpty()) return

        this.main_companies_refresh?.isRefreshing = false

        // Gets the full company list from app state; the split into favourites and the main list
        // happens in chooseUserType.
        this.chooseUserType(aux = app.companies)
    }

    /**
     * Routes on the stored user type: 1 shows favourites apart from the rest, 4 shows only the
     * stored company, -1 asks with a dialog, and any other value leaves the lists untouched. Any
     * exception on the way resets the stored type to 1 and builds the type-1 lists.
     */
    private fun chooseUserType(aux: List<CompanyBase>) {
        try {
            when(app.settings.userType) {
                1 -> {
                    // sharedBy is kept in step with the user type on each path that sets one.
                    app.firebase.settings.sharedBy = 1

                    this.favoritesList.clear()

                    // For example companies A (favourite), B and C (favourite) give favoritesList
                    // [A, C] and a main list of [B]; no company shows in both.
                    if (aux.any { it.favorite }) this.favoritesList.addAll(aux.filter{ it.favorite })

                    val finalList = aux.filter { !it.favorite }

                    this.initRecycler(list  = finalList.toMutableList())
                }

                4 -> {
                    app.firebase.settings.sharedBy = 4

                    // Exact name match on the stored company, so at most the rows with that name
                    // remain; if none matches, the main list is empty. favoritesList is not
                    // changed on this path.
                    val finalList = aux.filter { it.name == app.settings.userCompany }

                    this.initRecycler(list = finalList.toMutableList())
                }

                -1 -> {
                    // The dialog can't be cancelled, so one of the two buttons has to be pressed.
                    // The driver button stores type 4 and hands this dialog to showCompanyDialog,
                    // which closes it after a company is picked.
                    AlertDialog.Builder(this).create().apply {
                        val dlgAlert = this@MainActivity3.inflate(layoutID = R.layout.dialog_user_type)

                        dlgAlert.usertype_driver.setOnClickListener {
                            this@MainActivity3.app.settings.userType = 4

                            showCompanyDialog(aux, this)
                        }

                        dlgAlert.usertype_passenger.setOnClickListener {
                            this@MainActivity3.app.settings.userType = 1

                            // A passenger has no company, so any previously stored one is cleared.
                            this@MainActivity3.app.settings.userCompany = ""

                            this@MainActivity3.app.firebase.settings.sharedBy = 1

                            if (aux.any { it.favorite }) {
                                this@MainActivity3.favoritesList.clear()

                                this@MainActivity3.favoritesList.addAll(aux.filter{ it.favorite })
                            }

                            val finalList = aux.filter { !it.favorite }

                            this@MainActivity3.initRecycler(list  = finalList.toMutableList())

                            // Dismissed only after the lists are built, so the lists are in place
                            // by the time the dialog goes away.
                            this.dismiss()
                        }

                        setCancelable(false)

                        setView(dlgAlert)

                        show()
                    }
                }
            }
        } catch (e: Exception) {
            // Records the failure, then stores the passenger defaults so the next update takes the
            // type-1 path instead of the one that failed.
            App.invoke().crashlytics.recordException(e)

            this.app.settings.userType = 1

            this.app.settings.userCompany = ""

            this.app.firebase.settings.sharedBy = 1

            this.favoritesList.clear()

            if (aux.any { it.favorite }) this.favoritesList.addAll(aux.filter{ it.favorite })

            val finalList = aux.filter { !it.favorite }

            this.initRecycler(list  = finalList.toMutableList())
        }
    }

    /**
     * Builds the main and favourites adapters; in both, tapping a row goes to openCompany and
     * tapping the star goes to setFavorite, while the tickets callback does nothing. The share and
     * link callbacks are handed to CompaniesAdapter only.
     */
    internal fun initRecycler(list: MutableList<CompanyBase>) {
        this.companiesAdapter = CompaniesAdapter(activity = this,
                list = list,
                listener = { arg, view -> openCompany(arg, view) },
                listenerFav = { item -> setFavorite(item) },
                listenerTickets = { },
                listenerWhatsapp = { whatsapp(phone = "", message = "Olá, grande dica pra quem usa ônibus. Baixe aí!\n\n*JáPassou? Metropolitano POA*\nhttps://play.google.com/store/apps/details?id=br.com.garnovio.japassou") },
                listenerFacebook = { facebookLink(activity = this, message = "Olá, grande dica pra quem usa ônibus. Baixe aí!", link = "https://play.google.com/store/apps/details?id=br.com.garnovio.japassou") },
                listenerOthers = { share(text = "Olá, grande dica pra quem usa ônibus. Baixe aí!\n\n*JáPassou? Metropolitano POA*\nhttps://play.google.com/store/apps/details?id=br.com.garnovio.japassou") },
                listenerInstagram = { this.browse(url = "https://www.instagram.com/example_finance_account/") },
                listenerLink = { this.browse(url = "http://bit.ly/example_finance_link") })

        this.main_companies_list?.adapter = companiesAdapter
        // Replays the list's layout animation for the new adapter's rows.
        this.main_companies_list?.scheduleLayoutAnimation()

        // The horizontal strip is visible only while at least one favourite exists.
        this.main_favorites_list.showIf(this.favoritesList.isNotEmpty())

        this.main_favorites_list.layoutManager = LinearLayoutManager(this.main_favorites_list.context, LinearLayoutManager.HORIZONTAL, false)
        this.main_favorites_list.setHasFixedSize(true)

        // Passes the live favoritesList, so the strip shows whatever chooseUserType last put into
        // it.
        this.main_favorites_list.adapter = FavoritesAdapter(list = this.favoritesList,
                listener = { arg, view -> this.openCompany(arg, view) },
                listenerFav = {  item -> this.setFavorite(company = item) },
                listenerTickets = { })
    }

    /**
     * The driver's company choice: ChooseUserTypeClickListener lists the companies (DriversAdapter)
     * and closes parentDialog, the user-type dialog, once a company is picked.
     */
    private fun showCompanyDialog(aux: List<CompanyBase>, parentDialog: AlertDialog) =
            ChooseUserTypeClickListener(this, aux, parentDialog).onClick(main_companies_list)

    /**
     * Reads company.favorite as the state to store. Favourites are kept as one string with each
     * name prefixed by ";": adding SOGAL to "" gives ";SOGAL", adding TEU gives ";SOGAL;TEU", and
     * removing SOGAL replaces ";SOGAL" with "" to leave ";TEU". The list is then re-sorted and
     * rebuilt.
     */
    private fun setFavorite(company: CompanyBase) {
        // Get instance of Vibrator from current Context
        val v = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Vibrate for 50 milliseconds
        if (v.hasVibrator()) {
            (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(50)
        }

        if (company.favorite) {
            this.app.settings.favorities += ";${company.name}"
        } else {
            this.app?.settings?.favorities = this.app.settings.favorities.replace(";${company.name}", "")
        }

        // Re-sorting and then updating reruns chooseUserType, so the toggled company moves between
        // the favourites strip and the main list.
        this.presenter.sortCompanies()

        this.updateCompanies()
    }

    /**
     * arg is either a CompanyBase from a list row, which opens with the default filter, or a
     * Shortcut, which carries both a company name and a saved filter; any other type yields an
     * empty name.
     */
    private fun openCompany(arg: Any, view: View?) {
        if (app.companies.isEmpty()) return

        var intent: Intent? = null

        // An empty JSON object is the filter the target receives when the company was not opened
        // from a shortcut.
        var filter = "{}"

        val name: String = when (arg) {
            is CompanyBase -> arg.name
            is Shortcut -> {
                filter = arg.filter

                arg.company
            }
            else -> ""
        }

        // Points the shared app.currentCompany at the list element with this name; every property
        // written below changes that element itself, which the started activity then reads.
        app.currentCompany = app.companies[app.companies.indexOfFirst { it.name == name }]

        // Each branch picks the activity class and fills in the theme, status bar, toolbar,
        // background, filter text colour and layout for the target to apply. A name with no branch
        // gives null and no screen starts, though currentCompany has already been switched above.
        intent = when ( name ) {
            "CITRAL" -> {
                intent = Intent(this, CitralActivity::class.java)

                // In every branch the status bar and toolbar take the company's dark colour and
                // the background its primary colour.
                app.currentCompany.themeID = R.style.AppTheme_Citral
                app.currentCompany.statusBarColorID = R.color.citralColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.citralColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.citralColorPrimary
                app.currentCompany.filterTextColorID = R.color.citralColorFilterText
                app.currentCompany.layoutID = R.layout.activity_citral
                intent
            }

            "EXPRESSO CAXIENSE" -> {
                intent = Intent(this, CaxienseActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Caxiense
                app.currentCompany.statusBarColorID = R.color.caxienseColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.caxienseColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.caxienseColorPrimary
                app.currentCompany.filterTextColorID = R.color.caxienseColorFilterText
                app.currentCompany.layoutID = R.layout.activity_caxiense
                intent
            }

            "CMT" -> {
                // CMT, CATSUL, CENTRAL, CAIENSE, SOCALTUR, WENDLING and VIANOVA all start
                // MetroplanActivity and differ only in theme, colours and, for CENTRAL, its own
                // layout.
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Cmt
                app.currentCompany.statusBarColorID = R.color.cmtColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.cmtColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.cmtColorPrimary
                app.currentCompany.filterTextColorID = R.color.cmtColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "CATSUL" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Catsul
                app.currentCompany.statusBarColorID = R.color.catsulColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.catsulColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.catsulColorPrimary
                app.currentCompany.filterTextColorID = R.color.catsulColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "CENTRAL" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Central
                app.currentCompany.statusBarColorID = R.color.centralColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.centralColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.centralColorPrimary
                app.currentCompany.filterTextColorID = R.color.centralColorFilterText
                app.currentCompany.layoutID = R.layout.activity_central
                intent
            }

            "CAIENSE" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Caiense
                app.currentCompany.statusBarColorID = R.color.caienseColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.caienseColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.caienseColorPrimary
                app.currentCompany.filterTextColorID = R.color.caienseColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "FEITORIA" -> {
                intent = Intent(this, FeitoriaActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Feitoria
                app.currentCompany.statusBarColorID = R.color.feitoriaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.feitoriaColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.feitoriaColorPrimary
                app.currentCompany.filterTextColorID = R.color.feitoriaColorFilterText
                app.currentCompany.layoutID = R.layout.activity_feitoria
                intent
            }

            "LEOPOLDENSE" -> {
                intent = Intent(this, LeopoldenseActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Leopoldense
                app.currentCompany.statusBarColorID = R.color.leopoldenseColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.leopoldenseColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.leopoldenseColorPrimary
                app.currentCompany.filterTextColorID = R.color.leopoldenseColorFilterText
                app.currentCompany.layoutID = R.layout.activity_leopoldense
                intent
            }

            "REAL" -> {
                intent = Intent(this, RealActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Real
                app.currentCompany.statusBarColorID = R.color.realColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.realColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.realColorPrimary
                app.currentCompany.filterTextColorID = R.color.realColorFilterText
                app.currentCompany.layoutID = R.layout.activity_real
                intent
            }

            "RODOVIÁRIA POA" -> {
                intent = Intent(this, VeppoActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Veppo
                app.currentCompany.statusBarColorID = R.color.veppoColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.veppoColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.veppoColorPrimary
                app.currentCompany.filterTextColorID = R.color.veppoColorFilterText
                app.currentCompany.layoutID = R.layout.activity_veppo
                intent
            }

            "SOGAL" -> {
                intent = Intent(this, SogalActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Sogal
                app.currentCompany.statusBarColorID = R.color.sogalColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.sogalColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.sogalColorPrimary
                app.currentCompany.filterTextColorID = R.color.sogalColorFilterText
                app.currentCompany.layoutID = R.layout.activity_sogal
                intent
            }

            "SOCALTUR" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Socaltur
                app.currentCompany.statusBarColorID = R.color.socalturColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.socalturColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.socalturColorPrimary
                app.currentCompany.filterTextColorID = R.color.socalturColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "SOGIL" -> {
                intent = Intent(this, SogilActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Sogil
                app.currentCompany.statusBarColorID = R.color.sogilColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.sogilColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.sogilColorPrimary
                app.currentCompany.filterTextColorID = R.color.sogilColorFilterText
                app.currentCompany.layoutID = R.layout.activity_sogil
                intent
            }

            "WENDLING" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Wendling
                app.currentCompany.statusBarColorID = R.color.wendlingColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.wendlingColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.wendlingColorPrimary
                app.currentCompany.filterTextColorID = R.color.wendlingColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "VIAMÃO" -> {
                intent = Intent(this, ViamaoActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Viamao
                app.currentCompany.statusBarColorID = R.color.viamaoColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.viamaoColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.viamaoColorPrimary
                app.currentCompany.filterTextColorID = R.color.viamaoColorFilterText
                app.currentCompany.layoutID = R.layout.activity_viamao
                intent
            }

            "TEU" -> {
                intent = Intent(this, TeuActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Teu
                app.currentCompany.statusBarColorID = R.color.teuColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.teuColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.teuColorPrimary
                app.currentCompany.filterTextColorID = R.color.teuColorFilterText
                app.currentCompany.layoutID = R.layout.activity_teu
                intent
            }

            "TRANSBUS" -> {
                intent = Intent(this, TransbusActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Transbus
                app.currentCompany.statusBarColorID = R.color.transbusColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.transbusColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.transbusColorPrimary
                app.currentCompany.filterTextColorID = R.color.transbusColorFilterText
                app.currentCompany.layoutID = R.layout.activity_transbus
                intent
            }

            "TRANSCAL" -> {
                intent = Intent(this, TranscalActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Transcal
                app.currentCompany.statusBarColorID = R.color.transcalColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.transcalColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.transcalColorPrimary
                app.currentCompany.filterTextColorID = R.color.transcalColorFilterText
                app.currentCompany.layoutID = R.layout.activity_transcal
                intent
            }

            "TRENSURB" -> {
                intent = Intent(this, TrensurbActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Trensurb
                app.currentCompany.statusBarColorID = R.color.trensurbColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.trensurbColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.trensurbColorPrimary
                app.currentCompany.filterTextColorID = R.color.trensurbColorFilterText
                app.currentCompany.layoutID = R.layout.activity_trensurb
                intent
            }

            "STADTBUS" -> {
                intent = Intent(this, StadtbusActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Stadtbus
                app.currentCompany.statusBarColorID = R.color.stadtbusColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.stadtbusColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.stadtbusColorPrimary
                app.currentCompany.filterTextColorID = R.color.stadtbusColorFilterText
                app.currentCompany.layoutID = R.layout.activity_stadtbus
                intent
            }

            "VIANOVA" -> {
                intent = Intent(this, MetroplanActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Vianova
                app.currentCompany.statusBarColorID = R.color.vianovaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.vianovaColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.vianovaColorPrimary
                app.currentCompany.filterTextColorID = R.color.vianovaColorFilterText
                app.currentCompany.layoutID = R.layout.activity_metroplan
                intent
            }

            "VICASA" -> {
                intent = Intent(this, VicasaActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Vicasa
                app.currentCompany.statusBarColorID = R.color.vicasaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.vicasaColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.vicasaColorPrimary
                app.currentCompany.filterTextColorID = R.color.vicasaColorFilterText
                app.currentCompany.layoutID = R.layout.activity_vicasa
                intent
            }

            "VIMSA" -> {
                intent = Intent(this, VimsaActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Vimsa
                app.currentCompany.statusBarColorID = R.color.vimsaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.vimsaColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.vimsaColorPrimary
                app.currentCompany.filterTextColorID = R.color.vimsaColorFilterText
                app.currentCompany.layoutID = R.layout.activity_vimsa
                intent
            }

            "SINOSCAP" -> {
                intent = Intent(this, SinoscapActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Sinoscap
                app.currentCompany.statusBarColorID = R.color.sinoscapColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.sinoscapColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.sinoscapColorPrimary
                app.currentCompany.filterTextColorID = R.color.sinoscapColorFilterText
                app.currentCompany.layoutID = R.layout.activity_sinoscap
                intent
            }

            "HAMBURGUESA" -> {
                intent = Intent(this, HamburguesaActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Hamburguesa
                app.currentCompany.statusBarColorID = R.color.hamburguesaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.hamburguesaColorPrimaryDark
                // The same six properties are set here as in the other branches, only in a
                // different order.
                app.currentCompany.layoutID = R.layout.activity_hamburguesa
                app.currentCompany.filterTextColorID = R.color.hamburguesaColorFilterText
                app.currentCompany.backgroundColorID = R.color.hamburguesaColorPrimary
                intent
            }

            "VISATE" -> {
                intent = Intent(this, VisateActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Visate
                app.currentCompany.statusBarColorID = R.color.visateColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.visateColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.visateColorPrimary
                app.currentCompany.filterTextColorID = R.color.visateColorFilterText
                app.currentCompany.layoutID = R.layout.activity_visate
                intent
            }

            "SOUL" -> {
                intent = Intent(this, SoulActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Soul
                app.currentCompany.statusBarColorID = R.color.soulColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.soulColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.soulColorPrimary
                app.currentCompany.filterTextColorID = R.color.soulColorFilterText
                app.currentCompany.layoutID = R.layout.activity_soul
                intent
            }

            "GUAÍBA" -> {
                intent = Intent(this, GuaibaActivity::class.java)

                app.currentCompany.themeID = R.style.AppTheme_Guaiba
                app.currentCompany.statusBarColorID = R.color.guaibaColorPrimaryDark
                app.currentCompany.toolbarColorID = R.color.guaibaColorPrimaryDark
                app.currentCompany.backgroundColorID = R.color.guaibaColorPrimary
                app.currentCompany.filterTextColorID = R.color.guaibaColorFilterText
                app.currentCompany.layoutID = R.layout.activity_guaiba
                intent
            }

            else -> null
        }

        // The filter reaches the target under the "filter" key as JSON text, either "{}" or the
        // shortcut's saved filter.
        if (intent != null) {
            intent.putExtra( "filter", filter )

            this@MainActivity3.startActivity( intent )
        }
    }

    /**
     * Rebuilt on each onResume; the numeric ids given here are the keys menuOnClickListener
     * switches on, so changing one needs the same change there.
     */
    private fun setupDrawer() {
        val menu: MutableList<Any> = mutableListOf()

        menu.add(MenuBase( 209, R.drawable.ic_change_type_black_24dp, "Mudar meu tipo" ))

        menu.add(MenuBase( 211, R.drawable.ic_cache_reload_black_24dp, "Limpar cache de horários" ))

        menu.add(MenuBase( 212, R.drawable.ic_notification_outline_black_24dp, "Limpar notificações" ))

        menu.add(MenuBase( 206, R.drawable.ic_donate_black_24dp, "Doações" ))

        menu.add(MenuBase( 213, R.drawable.ic_facebook_round, "Facebook" ))

        menu.add(MenuBase( 214, R.drawable.ic_instagram_round, "Instagram" ))

        // The rating entry shows only until the user has confirmed a rating, either here or
        // through the rating prompt.
        if ( !app.settings.alreadyRated ) {
            menu.add(MenuBase( 204, R.drawable.ic_star_black_24dp, "Avalie-me no Google Play" ))
        }

        // These last entries pass -1 where the others pass an icon resource.
        menu.add(MenuBase( 210, -1, "F.A.Q." ))

        menu.add(MenuBase( 207, -1, "Política de privacidade" ))

        menu.add(MenuBase( 208, -1, "Termos de uso" ))

        menu.add(MenuBase( 201, -1, "Sobre" ))

        // Extra entries are added only for one specific signed-in account; the empty string puts a
        // non-MenuBase item into the List<Any> that MenusAdapter receives, between the two groups.
        if (app.user.auth.currentUser?.email.toString() == "owner@site.example") {
            menu.add("")

            menu.add(MenuBase( 300, -1, "*" ))

            menu.add(MenuBase( 301, -1, "basePRO" ))
        }

        this.main_menu.setHasFixedSize(true)

        this.main_menu.layoutManager = LinearLayoutManager(this)
        this.main_menu.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)

        // A method reference, so every tap on a menu entry comes back to menuOnClickListener with
        // its MenuBase.
        this.main_menu.adapter = MenusAdapter(menu, this::menuOnClickListener)
    }

    private fun menuOnClickListener(item: MenuBase) {
        when(item.id) {
            204 -> {
                try {
                    // The market: scheme opens the store app; if no activity handles it and
                    // ActivityNotFoundException is thrown, the same page is opened on the web.
                    browse(url = "market://details?id=$packageName")
                } catch (e: ActivityNotFoundException){
                    browse(url = "https://play.google.com/store/apps/details?id=$packageName")
                }
            }

            205 -> startActivity<ProfileActivity>()

            206 -> startActivity<DonationActivity>()

            207 -> startActivity<PrivacyActivity>()

            208 -> startActivity<TermsActivity>()

            // The user-type change goes through ChangeUserTypeDialog, shown as an Anko alert with
            // this activity.
            209 -> alert(ChangeUserTypeDialog(this)).show()

            210 -> startActivity<FAQActivity>()

            211 -> {
                // Clears the schedule cache held in app state, so the next lookups have to fetch
                // again.
                this.app.cache.clear()

                toastyShow("s","Cache limpo")
            }

            212 -> {
                // Clears the user's stored alarms, the data behind the notifications list.
                app.user.alarmsClear()

                toastyShow("s","Notificações apagadas")
            }

            213 -> {
                browse("https://www.facebook.com/example.page/posts/")
            }

            214 -> {
                browse("https://www.instagram.com/example_page/")
            }

            201 -> { startActivity<AboutActivity>() }

            // Flips the ads flag in app state each time the entry is tapped.
            300 -> app.ads = !app.ads

            else -> {
            }
        }
    }

    private fun showDonationDialog() {
        // Shown when the remote flag is on and usedTimes is an exact multiple of donateDays; with
        // donateDays 5 that is uses 5, 10, 15 and so on. A donateDays of 0 makes the % throw an
        // ArithmeticException.
        if (app.firebase.settings.showDonation && app.settings.usedTimes % app.settings.donateDays == 0) {
            val view = inflate(layoutID = R.layout.dialog_donation)

            // asHtml renders the <br> and <strong> tags in the dialog text.
            view.dialog_donation_text.text = "Gostaste do app? Ajude a mantê-lo então.<br><br>Na tela de doações, você pode doar, sempre que tiver vontade, algumas passagens ou qualquer valor pelo link da vakinha online.<br><br><strong>Sua ajuda é um grande incentivo</strong>.<br><br>Obrigado!".asHtml()

            alert {
                title = "Doações"

                customView = view

                yesButton {
                    this@MainActivity3.startActivity<DonationActivity>()
                }

                // The no button does nothing beyond dismissing the alert.
                noButton {

                }
            }.show()
        }
    }

    private fun showRatingDialog() {
        // Needs the remote flag, more than seven recorded uses and no earlier confirmed rating;
        // for example usedTimes 8 is the first count that qualifies.
        if (app.firebase.settings.showRating && app.settings.usedTimes > 7 && !app.settings.alreadyRated) {
            val view = inflate(layoutID = R.layout.dialog_rating)

            alert {
                title = "Faça uma avaliação"

                customView = view

                yesButton {
                    try {
                        browse(url = "market://details?id=$packageName")
                    } catch (e: ActivityNotFoundException){
                        browse(url = "https://play.google.com/store/apps/details?id=$packageName")
                    }

                    // Marked as rated only on the yes button, so declining leaves the prompt
                    // eligible to appear on the next launch.
                    app.settings.alreadyRated = true
                }

                noButton {

                }
            }.show()
        }

        // Counts every call, whether or not the prompt was shown; onCreate calls this once per
        // creation, before showDonationDialog reads the count.
        this.app.settings.usedTimes += 1
    }

    private fun setupDrawerItems() {


    }
    private fun setupDrawerHeader() {

    }


    /* EVENTS ******************************************************************** */

    @Subscribe
    override fun onEvent(event: MainActivity_CompanyOpenEvent) {
        // event.view is cast to View, so an event posted with a null view throws here instead of
        // opening the company.
        openCompany(event.arg, event.view as View)
    }
}
