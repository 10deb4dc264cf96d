/*
 * Drives the receipt check end to end under Robolectric and the Compose UI test API. Each test
 * starts from freshUser and uses modelAnswers to set the text a model returns. It then loads the
 * demo data, opens an account and answers the image request with a generated PNG through
 * pickReceipt. The assertions then read the activity's repo and AI log, so both tests depend on
 * the account being open before the receipt is picked.
 */
package com.zenveria.cobroflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
    @Before fun fresh() = freshUser()

    /** Taps "Check a receipt" and answers the image request as a picker would. */
    private fun ComposeUiTest.pickReceipt(activity: MainActivity) {
        tap("Check a receipt")
        // nextStartedActivityForResult pops the request that the tap just launched. The two
        // asserts pin that the app asks for any image type through ACTION_GET_CONTENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The image is blank. What the model returns is the answer text set by modelAnswers, so no
        // pixel content is needed.
        val image = File.createTempFile("receipt", ".png").apply { ImageIO.write(BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", this) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Lets the result reach the activity and the UI settle before the caller waits for the
        // verdict.
        waitForIdle()
    }

    @Test fun receiptReadOnThePhoneIsCheckedAndRecorded() = runComposeUiTest {
        // The device model answers in KEY|value lines. The spaced reference is expected back with
        // its spaces removed, and the amount is expected as 85000.0.
        modelAnswers("cobroflow.ai.device", "AMOUNT|RD$85,000.00\nDATE|${Rules.today()}\nREF|BR 7788 1122\nBANK|Banreservas\n" +
            "TO|Materiales Cibao SRL\nFROM|Pedro Construcción\nSTATUS|Completada\nEDITED|no")
        val activity = startWithDemo()
        val a = openAccount(activity, "Pedro Construcción")
        pickReceipt(activity)
        waitForText("Matches")
        onNodeWithText("Account: Pedro Construcción (exact)").assertExists()
        onNodeWithText("RD$85,000 · ${Rules.fmtDate(Rules.today())} · BR77881122").assertExists()
        tap("Record")
        val p = activity.repo.payments.value.first { it.reference == "BR77881122" }
        // The recorded payment is tied to the opened account, keeps the bank from the answer and
        // is stored as confirmed.
        assertEquals(Payment(p.id, a.id, 85000.0, Rules.today(), "BR77881122", "Banreservas", true), p)
        assertEquals(85000.0, activity.repo.accounts.value.first { it.id == a.id }.paid, 0.0)
        waitForText("Paid")
    }

    @Test fun ownerSaysNoToTheCloudAndNothingLeavesThePhone() = runComposeUiTest {
        goOnline()
        // A cloud answer is set, but the consent prompt is declined, so this answer must not be
        // used.
        modelAnswers("cobroflow.ai.cloud", """{"amount": "85000", "date": "${Rules.today()}", "reference": "X1", "looks_edited": false}""")
        val activity = startWithDemo()
        openAccount(activity, "Pedro Construcción")
        pickReceipt(activity)
        waitForText("Use cloud Gemini?")
        onNodeWithText("No").performClick()
        waitForText("Nothing could be read from this image.")
        onNodeWithText("Owner said no", substring = true).assertExists()
        // No log entry has the source in_cloud, which shows the refusal came before any cloud run.
        assertTrue(activity.ai.log.none { it.source == "in_cloud" })
    }
}
