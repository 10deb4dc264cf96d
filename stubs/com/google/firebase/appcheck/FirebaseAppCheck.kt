/*
 * Stand-in for Firebase App Check: it keeps the provider factory that the app installs; no token
 * is ever requested, as no real Firebase service is called.
 */
package com.google.firebase.appcheck

import com.google.firebase.Firebase

interface AppCheckProviderFactory

class FirebaseAppCheck internal constructor() {
    var providerFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    internal companion object {
        val instance = FirebaseAppCheck()
    }
}

val Firebase.appCheck: FirebaseAppCheck get() = FirebaseAppCheck.instance
