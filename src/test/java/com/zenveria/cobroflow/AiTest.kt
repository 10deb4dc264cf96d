/*
 * Unit tests of the Ai layer, with no screen, on a fresh repository. Model answers are staged per
 * key with modelAnswers ("cobroflow.ai.cloud" or "cobroflow.ai.device"), and the connection with
 * goOnline. The tests cover drafts by mode and the cloud fallback, restoring names in cloud
 * drafts, reading replies by rules and by the phone model, and receipt checks with and without
 * consent.
 */
package com.zenveria.cobroflow

import android.graphics.Bitmap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val ai = Ai(RuntimeEnvironment.getApplication(), Repo())
    private val biz = Biz("Materiales Cibao SRL", "Rafael Peña", "Banreservas 123")
    /**
     * Owes 85,000, due 20 days ago. Its id "p" is the account id given to readReceipt below.
     */
    private val pedro = Account("p", "Pedro Construcción", "8095550111", "F-1", 85000.0, due = Rules.addDays(Rules.today(), -20))

    @Before fun fresh() = freshUser()

    /**
     * In private mode the draft is the template, although the log entry's source is "rules". With
     * the cloud property cleared, the smart draft falls back to the template and its trace ends
     * with the cloud failure.
     */
    @Test fun privateModeAndOfflineDraftFromTheTemplate() = runBlocking {
        goOnline()
        modelAnswers("cobroflow.ai.cloud", "Hola [CLIENTE], debes RD$85,000.")
        val private = ai.draft(pedro, biz, "firme", "private")
        // Draft here is the local helper at the end of the class, so both sides are
        // text-and-source pairs.
        assertEquals(Draft(Rules.template(pedro, biz, "firme"), "template"), private.text to private.source)
        assertEquals("rules", ai.log.first().source)
        System.clearProperty("cobroflow.ai.cloud")
        val failed = ai.draft(pedro, biz, "amable", "smart")
        assertEquals("template", failed.source)
        assertTrue(failed.trace.last().startsWith("Cloud failed"))
    }

    /**
     * The staged cloud text uses [CLIENTE] and [NEGOCIO], and the draft comes back with Pedro and
     * the business name. The trace counts 2 hidden items, and the logged preview has no customer
     * name. A second answer without the amount fails the check as wrong_amount and falls back to
     * the template.
     */
    @Test fun cloudDraftIsRestoredAndGuarded() = runBlocking {
        goOnline()
        modelAnswers("cobroflow.ai.cloud", "Hola [CLIENTE], de [NEGOCIO]: debes RD$85,000. ¿Cuándo pagas?")
        val d = ai.draft(pedro, biz, "amable", "smart")
        assertEquals("in_cloud", d.source)
        assertTrue(d.text.startsWith("Hola Pedro, de Materiales Cibao SRL: debes RD$85,000."))
        assertTrue(d.trace.any { Regex("Cloud · [\\d.]+ s · 2 items hidden").matches(it) })
        assertFalse(ai.log.first().preview!!.contains("Pedro"))
        modelAnswers("cobroflow.ai.cloud", "Hola [CLIENTE], paga ya.")
        val bad = ai.draft(pedro, biz, "amable", "smart")
        assertEquals("template", bad.source)
        assertTrue(bad.trace.contains("Check failed (wrong_amount) → template"))
    }

    /**
     * With no answer staged, smart mode reads the reply by rules, and "20 mil" gives 20000.0. The
     * staged phone answer is read in private mode; agree is expected true, since the model's
     * intent is promise_to_pay like the rules' first intent.
     */
    @Test fun replyIsReadByRulesWithoutModelsAndByThePhoneModel() = runBlocking {
        val text = "Estoy esperando que me paguen. El viernes te transfiero 20 mil."
        val rules = ai.understandReply(text, pedro, biz, "smart")
        assertEquals(listOf("promise_to_pay", "hardship"), rules.intents)
        assertEquals("rules" to 20000.0, rules.source to rules.amount)
        assertEquals(Rules.parsePromiseDate("el viernes")!!.first, rules.date)
        modelAnswers("cobroflow.ai.device", "INTENT|promise_to_pay\nCONF|90\nWHEN|el viernes\nSUMMARY|Pays on Friday")
        val nano = ai.understandReply(text, pedro, biz, "private")
        assertEquals("on_device" to "Pays on Friday", nano.source to nano.summary)
        assertTrue(nano.agree)
        assertTrue(nano.trace.any { Regex("Gemini Nano · [\\d.]+ s").matches(it) })
    }

    /**
     * A blank 1280×720 bitmap with a staged phone answer. The consent callback throws, so the test
     * fails if the phone path asks. A TO that equals the business name gives match. Another name,
     * with EDITED set to Yes, gives the two flags in this order.
     */
    @Test fun receiptReadOnThePhoneKeepsBeneficiaryAndEditedAnswer() = runBlocking {
        val photo = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        fun answer(to: String, edited: String) = modelAnswers("cobroflow.ai.device",
            "AMOUNT|85,000\nDATE|${Rules.today()}\nREF|BR9\nBANK|BHD\nTO|$to\nFROM|Pedro\nSTATUS|Completada\nEDITED|$edited")
        answer("Materiales Cibao SRL", "no")
        val ok = ai.readReceipt(photo, listOf(pedro), emptyList(), biz, "p", "smart") { error("not asked") }
        assertEquals("match", ok.check!!.verdict)
        assertEquals("Materiales Cibao SRL", ok.read["beneficiary"])
        assertTrue(ok.trace[0].contains("1280×720"))
        answer("Juan Pérez", "Yes")
        val bad = ai.readReceipt(photo, listOf(pedro), emptyList(), biz, "p", "smart") { error("not asked") }
        assertEquals(listOf("beneficiary_mismatch", "looks_edited"), bad.check!!.flags.map { it.code })
    }

    /**
     * With the owner's yes, the cloud JSON is read as a match and the trace records the consent.
     * Private mode does not ask, ends with no check, and its last trace step says the image stays
     * on the phone.
     */
    @Test fun receiptGoesToTheCloudOnlyWithConsent() = runBlocking {
        goOnline()
        modelAnswers("cobroflow.ai.cloud", """{"amount": "85000", "date": "${Rules.today()}", "reference": "BR7", "looks_edited": false}""")
        val photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val yes = ai.readReceipt(photo, listOf(pedro), emptyList(), biz, "p", "smart") { true }
        assertEquals("in_cloud" to "match", yes.source to yes.check!!.verdict)
        assertTrue(yes.trace.contains("Owner said yes"))
        val private = ai.readReceipt(photo, listOf(pedro), emptyList(), biz, "p", "private") { error("not asked") }
        assertEquals(null to "Stays on the phone", private.check to private.trace.last())
    }

    /**
     * A plain Pair, so the assertion compares text and source together.
     */
    private fun Draft(text: String, source: String) = text to source
}
