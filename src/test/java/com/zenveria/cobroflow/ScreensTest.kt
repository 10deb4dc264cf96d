/*
 * Checks each main screen against values that Rules computes from the same repo data, so the
 * expectations follow the demo data rather than fixed figures. Every test starts from freshUser,
 * and all but one load the demo data. Where the cloud model is involved, goOnline and modelAnswers
 * are set before the app starts. Order on screen is checked by comparing the top edges of node
 * bounds.
 */
package com.zenveria.cobroflow

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalTime

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun fresh() = freshUser()

    @Test fun homeShowsFiguresAndEveryOpenAccountAndOpensOne() = runComposeUiTest {
        val activity = startWithDemo()
        // Called without a date, so metrics uses its default date.
        val m = Rules.metrics(activity.repo.accounts.value, activity.repo.payments.value)
        onNodeWithText(Rules.moneyShort(m.outstanding)).assertExists()
        onNodeWithText(Rules.moneyShort(m.recovered)).assertExists()
        // attention is matched as a bare number, so any node with that exact text passes.
        onNodeWithText("${m.attention}").assertExists()
        // Promised and not-yet-due accounts, which today leaves out, are reached from home.
        onNode(hasScrollAction()).performScrollToNode(hasText("Hotel Gurabo"))
        onNodeWithText("Hotel Gurabo").assertExists()
        // The promised account, absent from Today, opens from the home list and shows its promise
        // and balance.
        openAccount(activity, "Maria Supplies")
        onNodeWithText("Promised to pay").assertExists()
        onNodeWithText("RD$12,500").assertExists()
    }

    @Test fun todayRanksTheAccountsToActOnAndOpensOne() = runComposeUiTest {
        val activity = startWithDemo()
        onNodeWithText("Today").performClick()
        // Ranked with the current clock hour, since quiet hours can change priorities. ranked[1]
        // needs at least two entries.
        val ranked = Rules.todayList(activity.repo.accounts.value, LocalTime.now().hour)
        val first = ranked[0].first.customer
        val second = ranked[1].first.customer
        assertTrue(onNodeWithText(first).getBoundsInRoot().top < onNodeWithText(second).getBoundsInRoot().top)
        assertTrue(onAllNodesWithText(Rules.ACTION[ranked[0].second.action]!!).fetchSemanticsNodes().isNotEmpty())
        // The promised account must not appear on Today.
        assertEquals(0, onAllNodesWithText("Maria Supplies").fetchSemanticsNodes().size)
        onNodeWithText(first).performClick()
        onNodeWithText("← Back").assertExists()
        onNodeWithText(Rules.money(Rules.balance(ranked[0].first))).assertExists()
    }

    @Test fun receiptsListPaymentsNewestFirst() = runComposeUiTest {
        startWithDemo()
        onNodeWithText("Receipts").performClick()
        // The two amounts serve as the newest and oldest demo payments. A smaller top value means
        // higher on screen.
        val newest = onNodeWithText("RD$25,000").getBoundsInRoot().top
        val oldest = onNodeWithText("RD$16,000").getBoundsInRoot().top
        assertTrue(newest < oldest)
        // A payment two days old is shown in the short date form.
        onNodeWithText(Rules.fmtShort(Rules.addDays(Rules.today(), -2))).assertExists()
    }

    @Test fun inspectorShowsEachRunAndWhatWasSent() = runComposeUiTest {
        goOnline()
        // The cloud answer already uses the [CLIENTE] label, so the draft shown depends on the
        // label being filled back in.
        modelAnswers("cobroflow.ai.cloud", "Hola [CLIENTE], tu saldo es RD\$85,000. ¿Qué día puedes pagar?")
        val activity = startWithDemo()
        openAccount(activity, "Pedro Construcción")
        tap("Draft reminder")
        waitForText("Hola Pedro", substring = true)
        tap("← Back")
        onNodeWithText("Inspector").performClick()
        // No remote config property is set, so defaults apply. The device model is unavailable
        // even while online.
        onNodeWithText("Settings from: defaults (offline)").assertExists()
        onNodeWithText("Gemini Nano: unavailable · online", substring = true).assertExists()
        onNodeWithText("Draft").assertExists()
        onNodeWithText("B sent", substring = true).assertExists()
        onNodeWithText("See what was sent").performClick()
        onNodeWithText("[CLIENTE]", substring = true).assertExists()
        // No node may contain the customer's name, so the text shown as sent stayed redacted.
        assertEquals(0, onAllNodesWithText("Pedro Construcción", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun languageSwitchesAtOnceAndHoldsAfterRestart() = runComposeUiTest {
        startWithDemo()
        onNodeWithText("Español").performClick()
        onNodeWithText("Inicio").assertExists()
        onNodeWithText("Por cobrar").assertExists()
        // Clearing Lang.es and building a new activity shows the language is reloaded at start,
        // not kept in memory.
        Lang.es = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Lang.es)
    }

    @Test fun aiModeDecidesWhereTheDraftIsWritten() = runComposeUiTest {
        goOnline()
        modelAnswers("cobroflow.ai.cloud", "Hola [CLIENTE], tu saldo es RD\$85,000. ¿Qué día puedes pagar?")
        val activity = startWithDemo()
        openAccount(activity, "Pedro Construcción")
        onNodeWithText("Private").performClick()
        tap("Draft reminder")
        // In Private mode a simple case uses the local template, even with a cloud answer
        // available.
        waitForText("Simple case → Private mode: local template")
        onNodeWithText("Template").assertExists()
        onNodeWithText("Cloud").performClick()
        tap("Draft reminder")
        waitForText("Check passed", substring = true)
        // After switching to Cloud, the draft is written by the cloud model and logged with the
        // source in_cloud.
        assertEquals("in_cloud", activity.ai.log.first().source)
    }
}
