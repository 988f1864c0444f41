// Stand-in for Firebase Auth's AuthCredential (firebase-auth is not served, and the real one checks
// tokens with Google's servers): carries the Google ID token it was made from.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val idToken: String?)
