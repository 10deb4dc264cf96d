/*
 * Robolectric Compose UI tests for the account screen. Each test starts the activity with the demo
 * data, opens a demo account by customer name, acts through the visible labels, and then checks
 * both the screen and the repository's account list. Together they cover the header and history,
 * an approved draft opening WhatsApp and recording the contact, an opt-out block, and replies
 * recorded as a promise or an opt-out.
 */
package com.zenveria.cobroflow

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun fresh() {
        // Each test starts from the state freshUser sets up.
        freshUser()
        Rules.quietStart = 24; Rules.quietEnd = 0 // messages allowed at any hour the test runs
    }

    /**
     * Dates are built through Rules.fmtDate and Rules.fmtShort, so the expected texts hold on any
     * day the test runs. The cooldown notice must be absent for this account.
     */
    @Test fun accountShowsBalanceStatusDatesPromiseAndHistory() = runComposeUiTest {
        val activity = startWithDemo()
        val a = openAccount(activity, "Talleres Rodríguez")
        onNodeWithText("RD$41,000").assertExists()
        onNodeWithText("Promise missed").assertExists()
        onNodeWithText("Due: ${Rules.fmtDate(a.due)} · 8 days overdue").assertExists()
        onNodeWithText("Promise: ${Rules.fmtDate(a.promise!!.date)} (ayer)").assertExists()
        onNodeWithText("${Rules.fmtShort(Rules.today())} · Imported").assertExists()
        onNodeWithText("Contacted less than 3 days ago").assertDoesNotExist()
    }

    @Test fun approvedDraftOpensWhatsAppAndRecordsTheContact() = runComposeUiTest {
        val activity = startWithDemo()
        val a = openAccount(activity, "Pedro Construcción")
        onNodeWithText("firme").performScrollTo()
        tap("firme")
        tap("Draft reminder")
        // Drafting runs in a coroutine, so the test waits for the text before editing it.
        waitForText("la factura de RD\$85,000", substring = true)
        onNodeWithText("Hola Pedro", substring = true).performTextReplacement("Hola Pedro, son RD\$85,000.")
        tap("Approve and open WhatsApp")
        // Robolectric records the started intent instead of opening another app.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The edited text is percent-encoded: a space becomes %20, a comma %2C and $ %24.
        assertEquals("https://wa.me/18095550111?text=Hola%20Pedro%2C%20son%20RD%2485%2C000.", intent.dataString)
        val after = activity.repo.accounts.value.first { it.id == a.id }
        // The demo account starts with two contacts, and approving adds one.
        assertEquals(3, after.contacts)
        assertEquals(Rules.today(), after.lastContact)
        // A source of "template" shows that the draft came from the template in this setup.
        assertEquals(Event("message", Rules.today(), source = "template"), after.history.last())
        // The contact just recorded is today, so the cooldown notice now shows.
        waitForText("Contacted less than 3 days ago")
    }

    @Test fun blockedAccountCannotBeMessaged() = runComposeUiTest {
        val activity = startWithDemo()
        openAccount(activity, "Repuestos El Cibao")
        onNodeWithText("Asked for no messages: call instead").assertExists()
        // Drafting still runs, but the approve button stays disabled.
        tap("Draft reminder")
        onNodeWithText("Approve and open WhatsApp").performScrollTo().assertIsNotEnabled()
    }

    @Test fun readReplyIsRecordedAsPromiseAndHistory() = runComposeUiTest {
        val activity = startWithDemo()
        val a = openAccount(activity, "Pedro Construcción")
        tap("Use an example reply")
        tap("Read reply")
        // The example reply yields two intents, and the main one picks the next step.
        waitForText("Promises to pay + Hard time paying")
        onNodeWithText("Next step: Record the promise and follow up").assertExists()
        tap("Record")
        val after = activity.repo.accounts.value.first { it.id == a.id }
        // The expected date comes from the same parser, so it matches whatever Friday is next.
        val friday = Rules.parsePromiseDate("el viernes")!!.first
        assertEquals(Promise(friday, "el viernes"), after.promise)
        // Read by rules: the event's source is "rules".
        assertEquals(Event("reply", Rules.today(), intent = "promise_to_pay", source = "rules"), after.history.last())
        waitForText("Promised to pay")
        onNodeWithText("${Rules.fmtShort(Rules.today())} · Reply · Promises to pay").assertExists()
    }

    @Test fun optOutReplySetsOptOut() = runComposeUiTest {
        val activity = startWithDemo()
        val a = openAccount(activity, "Carlos Trading")
        onNodeWithText("Customer's reply").performScrollTo()
        // The reply field is found through its example placeholder, and its text is replaced with
        // an opt-out phrase.
        onNodeWithText("Estoy esperando", substring = true).performTextReplacement("No me escriban más")
        tap("Read reply")
        waitForText("Asks for no messages")
        tap("Record")
        assertTrue(activity.repo.accounts.value.first { it.id == a.id }.optOut)
    }
}
