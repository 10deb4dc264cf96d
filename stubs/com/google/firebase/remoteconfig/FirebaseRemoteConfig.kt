/*
 * Small working replacement for Firebase Remote Config: in-app defaults, and fetchAndActivate,
 * which reads the server's values from the properties file named by the system property
 * cobroflow.remoteconfig. With no such file it fails, as it does on a phone that is offline.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import com.google.firebase.Firebase
import java.io.File
import java.util.Properties

class FirebaseRemoteConfigSettings internal constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 3600
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfig internal constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()

    /** The fetch interval is not enforced: every fetch reads the file again. */
    @Suppress("UNUSED_PARAMETER")
    fun setConfigSettingsAsync(s: FirebaseRemoteConfigSettings): Task<Void?> = taskOf { null }

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> =
        taskOf { values.forEach { (k, v) -> defaults[k] = v.toString() }; null }

    /** True when the fetched values differ from the active ones and were activated. */
    fun fetchAndActivate(): Task<Boolean> = taskOf {
        val file = System.getProperty("cobroflow.remoteconfig")?.let(::File)
        if (file == null || !file.isFile) throw java.io.IOException("Remote Config: no connection")
        val props = Properties().apply { file.reader().use { load(it) } }
        val fetched = props.stringPropertyNames().associateWith { props.getProperty(it) }
        (fetched != active).also { active.clear(); active.putAll(fetched) }
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    internal companion object {
        val instance = FirebaseRemoteConfig()
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.instance
