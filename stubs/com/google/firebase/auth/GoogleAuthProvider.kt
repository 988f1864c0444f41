// Stand-in for Firebase Auth's GoogleAuthProvider (see AuthCredential.kt).
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
