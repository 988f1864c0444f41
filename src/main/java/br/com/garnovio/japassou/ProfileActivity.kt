/*
 * Links Google sign-in to Firebase Auth and shows the user's profile and share count. signIn
 * starts the Google intent with request code 1000, and onActivityResult exchanges the returned
 * account's ID token for a Firebase credential. Every outcome ends in updateUI, which switches the
 * connect and disconnect menu items, fills or resets the profile views, and asks UserPresenter for
 * the share count. The presenter answers through updateSharesCount, which shows the number and
 * sets up a popup for clearing shares. The presenter is attached in onCreate and detached in
 * onDestroy.
 */
package br.com.garnovio.japassou

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.mvp.UserPresenter
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.alert

class ProfileActivity : BaseViewActivity(), View.OnClickListener {
    private var presenter = UserPresenter()
    /**
     * Built in onCreate; signIn, signOut and revokeAccess need it before they run.
     */
    lateinit var googleSignInClient : GoogleSignInClient
    /**
     * Both items stay null until onCreateOptionsMenu runs, and updateUI from onStart can run
     * before that, hence the ?. on every toggle.
     */
    private var menuConnect: MenuItem? = null
    private var menuDisconnect: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setupToolbar(null, R.string.app_title.asString(), "<i>Perfil</i>", R.drawable.ic_account_white_24dp)
        findViewById<TextView>(R.id.google_btn_signin).setOnClickListener(this)
        findViewById<TextView>(R.id.google_btn_revoke).setOnClickListener(this)
        presenter.attachActivity(this)
        // Requesting an ID token for the web client ID lets firebaseAuthWithGoogle build a
        // Firebase credential from the returned account.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .requestProfile()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    override fun onStart() {
        super.onStart()
        // Refreshes from the current Firebase user each time the screen becomes visible.
        updateUI(app.user.auth.currentUser)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1000 is the request code used by signIn()
        if (requestCode == 1000) {
            val task = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // A null or unsuccessful result resets the screen to the signed-out state.
            if (task != null && task.isSuccess) {
                firebaseAuthWithGoogle(task.signInAccount)
            } else {
                updateUI(null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_menu, menu)
        menuConnect = menu.findItem(R.id.profile_action_connect)
        menuDisconnect = menu.findItem(R.id.profile_action_disconnect)
        // Chooses visibility from the Firebase user at inflation time, so exactly one of the two
        // items shows.
        menuConnect?.isVisible = app.user.auth.currentUser == null
        menuDisconnect?.isVisible = app.user.auth.currentUser != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.profile_action_connect -> {
                // The items are flipped before the flow finishes; updateUI later sets them to
                // match the real outcome.
                menuConnect?.isVisible = false
                menuDisconnect?.isVisible = true
                signIn()
            }
            R.id.profile_action_disconnect -> {
                menuConnect?.isVisible = true
                menuDisconnect?.isVisible = false
                revokeAccess()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.google_btn_signin -> signIn()
            R.id.google_btn_revoke -> revokeAccess()
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        // Only the ID token is used; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct?.idToken, null)
        // Binding the listener to this activity ties its callback to the activity's lifecycle.
        app.user.auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) updateUI(app.user.auth.currentUser)
            else {
                Toast.makeText(this, "Autenticação falhou.", Toast.LENGTH_SHORT).show()
                updateUI(null)
            }
        }
    }

    private fun updateUI(user: FirebaseUser?) {
        // Closes the progress indicator opened by signIn, signOut or revokeAccess, whichever flow
        // led here.
        progressHide()
        if (user == null) {
            menuConnect?.isVisible = true
            menuDisconnect?.isVisible = false
            findViewById<TextView>(R.id.google_user_display_name).text = "Nome completo"
            findViewById<TextView>(R.id.google_user_email).text = ""
            findViewById<TextView>(R.id.google_shares_count).text = "0"
            findViewById<CircleImageView>(R.id.google_user_picture).setImageResource(R.drawable.ic_account_black_24dp)
        } else {
            menuConnect?.isVisible = false
            menuDisconnect?.isVisible = true
            findViewById<TextView>(R.id.google_user_display_name).text = user.displayName.toString()
            findViewById<TextView>(R.id.google_user_email).text = user.email.toString()
            Picasso.
                get().
                    load(user.photoUrl).
                        placeholder(R.drawable.ic_account_black_24dp.asDrawable()!!).
                            into(findViewById<CircleImageView>(R.id.google_user_picture))
            // The count arrives later, through the presenter calling updateSharesCount.
            app.settings.uid = app.user.uid
            presenter.retrieveSharesCount(app.user.uid)
        }
    }

    private fun signIn() {
        progressShow()
        val signInIntent = googleSignInClient.signInIntent
        // The code 1000 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 1000)
    }

    private fun signOut() {
        progressShow()
        app.user.auth.signOut()
        googleSignInClient.signOut().addOnCompleteListener(this) {
            updateUI(null)
        }
    }

    /**
     * Unlike signOut, this also revokes the app's Google access, so the next sign-in asks for
     * consent again.
     */
    private fun revokeAccess() {
        progressShow()
        app.user.auth.signOut()
        googleSignInClient.revokeAccess().addOnCompleteListener(this) {
            updateUI(null)
        }
    }

    /**
     * Called by the presenter with the count. Each call builds a new popup and replaces the
     * image's click listener, so only the latest popup is shown.
     */
    override fun updateSharesCount(count: Int) {
        findViewById<TextView>(R.id.google_shares_count).text = count.toString()
        val popup = PopupMenu(this, findViewById<ImageView>(R.id.google_img_shares_count), Gravity.BOTTOM).apply {
            inflate(R.menu.user_shares_popup)
            setOnMenuItemClickListener {
                if (it.itemId == R.id.user_shares_action_clean) alert {
                    title = "<strong>Compartilhamentos</strong>".asHtml()
                    message = "Apagar as informações dos teus compartilhamentos?"
                    isCancelable = false
                    positiveButton("Sim") {
                        // Checks the user again at confirm time, because the user may have signed
                        // out after the popup opened.
                        if (app.user.auth.currentUser?.uid != null) {
                            presenter.cleanShares(app.user.auth.currentUser?.uid!!)
                        }
                    }
                    negativeButton("") {  }
                }.show()
                // Returns true for any item, marking the click as handled.
                true
            }
        }
        findViewById<ImageView>(R.id.google_img_shares_count).setOnClickListener {
            // Taps are ignored while no user is signed in.
            if (app.user.auth.currentUser == null) return@setOnClickListener
            popup.show()
        }
        progressHide()
    }
}
