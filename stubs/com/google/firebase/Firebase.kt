/*
 * Stand-in for the Firebase entry point: the object that the per-service extensions
 * (auth, firestore, appCheck, remoteConfig, ai) hang off.
 */
package com.google.firebase

object Firebase
