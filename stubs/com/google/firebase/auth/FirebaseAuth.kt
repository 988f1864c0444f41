// Stand-in for Firebase Auth (firebase-auth is not served, and the real one checks credentials with
// Google's servers). There is no user until a sign-in; signInWithCredential makes the account the
// credential's Google ID token carries (its JWT claims sub, email, name, picture; the signature is not
// checked, there is no Google key here) the current user; signOut ends it. Kept for this process only.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            val payload = credential.idToken!!.split('.')[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            FirebaseUser(claims.getString("sub"), claims.optString("email").ifEmpty { null },
                claims.optString("name").ifEmpty { null }, claims.optString("picture").ifEmpty { null }?.let(Uri::parse))
        } catch (e: Exception) {
            return Tasks.forException(FirebaseException("The supplied auth credential is malformed", e))
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser)
