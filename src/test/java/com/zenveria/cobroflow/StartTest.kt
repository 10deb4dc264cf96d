/*
 * Covers app start: the application class, the App Check provider, the saved language, sign-in and
 * remote settings. The config test writes a properties file and points cobroflow.remoteconfig at
 * it before startApp, and freshUser clears that property for the other tests. Remote values arrive
 * after the first screen, so the tests wait on configSource before checking them.
 */
package com.zenveria.cobroflow

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun fresh() = freshUser()

    @Test fun startInstallsAppCheckLoadsLanguageSignsInAndReadsRemoteConfig() = runComposeUiTest {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is CobroApp)
        assertTrue(Firebase.appCheck.providerFactory is PlayIntegrityAppCheckProviderFactory)
        // commit writes synchronously, so the saved language is in place before the activity is
        // built.
        app.getSharedPreferences("cobroflow", Context.MODE_PRIVATE).edit().putString("lang", "es").commit()
        // Two settings: the cloud model name and a 5-day cooldown that must reach
        // Rules.cooldownDays.
        val config = File.createTempFile("remote-config", ".properties").apply { writeText("cobro_cloud_model=gemini-test-lite\ncobro_cooldown_days=5\n") }
        System.setProperty("cobroflow.remoteconfig", config.path)

        val activity = startApp()
        assertNotNull(activity.repo.uid)
        onNodeWithText("Todavía no hay cuentas.").assertExists()
        // The config loads after the first screen, so the test waits for its source label to
        // change.
        waitUntil { activity.ai.configSource == "Firebase Remote Config" }
        assertEquals("gemini-test-lite", activity.ai.cloudModel)
        assertEquals(5, Rules.cooldownDays)
    }

    @Test fun offlineStartKeepsDefaults() = runComposeUiTest {
        val activity = startApp()
        onNodeWithText("No accounts yet.").assertExists()
        waitUntil { activity.ai.configSource == "defaults (offline)" }
        // Without the property, the built-in model name stays in effect.
        assertEquals("gemini-3.5-flash-lite", activity.ai.cloudModel)
    }

    @Test fun demoDataLoadsWhenTheBusinessHasNoAccounts() = runComposeUiTest {
        val activity = startWithDemo()
        // Loading from the first screen gives the same counts that the RepoTest seed test checks.
        assertEquals(14, activity.repo.accounts.value.size)
        assertEquals("Materiales Cibao SRL", activity.repo.biz.value.name)
        assertEquals(6, activity.repo.payments.value.size)
    }
}
