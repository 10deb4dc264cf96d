package com.zenveria.cobroflow

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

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

/** Opens the account of [customer] from the home list. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openAccount(activity: MainActivity, customer: String): Account {
    onNode(hasScrollAction()).performScrollToNode(hasText(customer))
    onNodeWithText(customer).performClick()
    waitForIdle()
    return activity.repo.accounts.value.first { it.customer == customer }
}

/** Scrolls to the button or text and taps it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The phone's connection reports internet, validated. */
fun goOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The model that [setting] names (cobroflow.ai.device or cobroflow.ai.cloud) answers [text]. */
fun modelAnswers(setting: String, text: String) {
    System.setProperty(setting, File.createTempFile("answer", ".txt").apply { writeText(text) }.path)
}
