// Stand-in for play-services-auth's Auth (Google Sign-In): the served play-services-auth 17.0.0 needs the
// Google Play services app, which this host lacks; under Robolectric its GoogleSignInClient.signOut()
// and revokeAccess() tasks never complete (they wait for the Play services' sign-in service). So the
// classes the app uses from it are replaced (see signin/GoogleSignIn.kt); GoogleSignInOptions and
// GoogleSignInAccount are the served ones of play-services-base.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
