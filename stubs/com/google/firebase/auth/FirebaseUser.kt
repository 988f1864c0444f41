// Stand-in for Firebase Auth's FirebaseUser (see AuthCredential.kt): the account a credential carried.
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?, val photoUrl: Uri?)
