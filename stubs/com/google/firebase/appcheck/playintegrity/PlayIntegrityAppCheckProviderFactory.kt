/*
 * Stand-in for the Play Integrity App Check provider (a device attestation service): one shared
 * factory, with nothing behind it.
 */
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()
        @JvmStatic fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
