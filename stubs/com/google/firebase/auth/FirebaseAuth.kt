/*
 * Stand-in for Firebase Auth (a sign-in service): anonymous sign-in gives a user with a fresh uid,
 * kept as the current user until sign-out.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth internal constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = taskOf {
        currentUser = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        AuthResult(currentUser)
    }

    fun signOut() {
        currentUser = null
    }

    internal companion object {
        val instance = FirebaseAuth()
    }
}

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance
