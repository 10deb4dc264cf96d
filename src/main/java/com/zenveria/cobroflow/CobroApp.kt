/*
 * Registers Play Integrity as the Firebase App Check provider when the application process starts,
 * before any activity runs.
 */
package com.zenveria.cobroflow

import android.app.Application
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

/** Arranque de la app. */
class CobroApp : Application() {
    /**
     * Runs once per process start, so the provider factory is installed only once.
     */
    override fun onCreate() {
        super.onCreate()
        // App Check: registra Play Integrity.
        Firebase.appCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }
}
