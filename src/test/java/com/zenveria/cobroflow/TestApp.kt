package com.zenveria.cobroflow

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.robolectric.Robolectric

/** A new user on a new phone: signed out, English, offline, no AI answers, default rules. */
fun freshUser() {
    Firebase.auth.signOut()
    listOf("cobroflow.remoteconfig", "cobroflow.ai.device", "cobroflow.ai.cloud").forEach { System.clearProperty(it) }
    Lang.es = false
    Rules.quietStart = 19; Rules.quietEnd = 8; Rules.cooldownDays = 3
}

/** Starts MainActivity as Android does and draws its content. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content!!() }
    waitUntil { activity.repo.ready.value }
    return activity
}

/** Starts the app and loads the demo data, as a new user does from the first screen. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startWithDemo(): MainActivity {
    val activity = startApp()
    onNodeWithText("Load demo data").performClick()
    waitUntil { onAllNodesWithText("Pedro Construcción").fetchSemanticsNodes().isNotEmpty() }
    return activity
}
