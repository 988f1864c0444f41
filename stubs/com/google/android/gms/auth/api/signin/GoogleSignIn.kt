// Stand-in for play-services-auth's GoogleSignIn and GoogleSignInClient: the served play-services-auth
// 17.0.0 needs the Google Play services app, which this host lacks (its signOut()/revokeAccess() tasks
// never complete under Robolectric). The sign-in intent names the Play services' sign-in screen, which
// nothing here answers unless a test does (a result intent whose extra "googleSignInAccount" holds a
// GoogleSignInAccount); with no Google account on this host, signing out or revoking has nothing to
// end and completes at once.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
            .putExtra("googleSignInOptions", options)

    fun signOut(): Task<Void> = Tasks.forResult(null)

    fun revokeAccess(): Task<Void> = Tasks.forResult(null)
}
