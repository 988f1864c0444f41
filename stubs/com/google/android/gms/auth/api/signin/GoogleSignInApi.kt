// Stand-in for play-services-auth's GoogleSignInApi and GoogleSignInResult (see GoogleSignIn.kt): reads
// the account the sign-in screen put into its result (extra "googleSignInAccount", a play-services-base
// GoogleSignInAccount), as the real one does.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInApi internal constructor() {
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? {
        if (data == null || !(data.hasExtra("googleSignInStatus") || data.hasExtra("googleSignInAccount"))) return null
        return GoogleSignInResult(data.getParcelableExtra("googleSignInAccount"))
    }
}

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean
        get() = signInAccount != null
}
