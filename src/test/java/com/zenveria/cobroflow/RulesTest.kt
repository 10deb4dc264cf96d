/*
 * Pins the pure functions in Rules with literal inputs and exact expected outputs. Lang.es and the
 * quiet-hour and cooldown settings are shared mutable state, so they are reset before each test.
 * The date is held at a fixed today. The acct helper builds accounts whose id also serves as
 * customer name and invoice suffix. Each test exercises one group of functions: money parsing,
 * status and ranking, metrics, messaging limits, Spanish dates, redaction, intents, spreadsheet
 * dates, receipt checks, draft guarding and templates, and phone numbers.
 */
package com.zenveria.cobroflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RulesTest {
    /**
     * Weekday phrases below count from this Tuesday.
     */
    private val today = "2026-03-10" // a Tuesday

    /**
     * These are globals that other tests change, so resetting them keeps results independent of
     * test order.
     */
    @Before fun defaults() {
        Lang.es = false
        Rules.quietStart = 19; Rules.quietEnd = 8; Rules.cooldownDays = 3
    }

    /**
     * The customer is the id and the invoice is "F-" plus the id. A promise date, when given, is
     * wrapped in a Promise with a fixed phrase.
     */
    private fun acct(id: String, amount: Double, due: String? = null, paid: Double = 0.0, promise: String? = null,
        disputed: Boolean = false, optOut: Boolean = false, lastContact: String? = null) =
        Account(id, id, "8095550111", "F-$id", amount, paid, due = due, promise = promise?.let { Promise(it, "el jueves") },
            disputed = disputed, optOut = optOut, lastContact = lastContact)

    @Test fun moneyIsReadFromHumanText() {
        // Both grouping styles give 1234.5. A lone separator is read case by case: "5,000" and
        // "12.500 pesos" are thousands, while "12,5" and "1.500" are decimals.
        assertEquals(1234.5, Rules.parseMoney("RD$1.234,50")!!, 0.0)
        assertEquals(1234.5, Rules.parseMoney("1,234.50")!!, 0.0)
        assertEquals(5000.0, Rules.parseMoney("5,000")!!, 0.0)
        assertEquals(12.5, Rules.parseMoney("12,5")!!, 0.0)
        assertEquals(1.5, Rules.parseMoney("1.500")!!, 0.0)
        assertEquals(12500.0, Rules.parseMoney("12.500 pesos")!!, 0.0)
        // "mil" multiplies, so "2.500 mil" is 2.5 × 1000 = 2500, and "millones" gives 2 ×
        // 1,000,000.
        assertEquals(2500.0, Rules.parseMoney("2.500 mil")!!, 0.0)
        assertEquals(2_000_000.0, Rules.parseMoney("2 millones")!!, 0.0)
        assertNull(Rules.parseMoney("mañana"))
        assertNull(Rules.parseMoney(""))
        // Only money is kept: the date 15/03 and the day count "3 días" are skipped.
        assertEquals(listOf(5000.0, 50.0), Rules.findAmounts("Te pago 5,000 el 15/03 y RD$50 en 3 días"))
        assertEquals(listOf(2000.0), Rules.findAmounts("te doy 2 mil"))
        // 12,600 rounds to RD$13K, while 9,500 is written in full.
        assertEquals("RD$13K", Rules.moneyShort(12_600.0))
        assertEquals("RD$9,500", Rules.moneyShort(9_500.0))
    }

    @Test fun statusFollowsItsOrder() {
        // Status is checked in order: paid wins even over disputed, disputed wins over a promise,
        // a promise dated today is promised, and one dated yesterday is broken.
        assertEquals("paid", Rules.status(acct("a", 100.0, paid = 100.0, disputed = true), today))
        assertEquals("disputed", Rules.status(acct("a", 100.0, promise = today, disputed = true), today))
        assertEquals("promised", Rules.status(acct("a", 100.0, "2026-03-01", promise = today), today))
        assertEquals("broken", Rules.status(acct("a", 100.0, promise = "2026-03-09"), today))
        // A partial payment on a past-due account reports partial, not overdue.
        assertEquals("partial", Rules.status(acct("a", 100.0, "2026-03-01", paid = 10.0), today))
        assertEquals("overdue", Rules.status(acct("a", 100.0, "2026-03-09"), today))
        // Due in 3 days (03-13) is due_soon, while due in 4 days (03-14) is current.
        assertEquals("due_soon", Rules.status(acct("a", 100.0, "2026-03-13"), today))
        assertEquals("current", Rules.status(acct("a", 100.0, "2026-03-14"), today))
        // From 03-02 to 03-10 is 8 days.
        assertEquals(8, Rules.daysOverdue(acct("a", 1.0, "2026-03-02"), today))
    }

    @Test fun todayListRanksActionableAccountsAndLeavesOutWaiting() {
        val big = acct("big", 100_000.0, "2026-01-09")
        val disputed = acct("disputed", 10_000.0, "2026-03-01", disputed = true)
        val optOut = acct("optout", 50_000.0, "2026-03-05", optOut = true)
        val promised = acct("promised", 90_000.0, "2026-03-01", promise = "2026-03-12")
        val current = acct("current", 90_000.0, "2026-05-01")
        val recent = acct("recent", 90_000.0, "2026-02-01", lastContact = "2026-03-09")
        // The input is shuffled, and the output is ordered by score. The current, promised and
        // recently contacted accounts are left out.
        val list = Rules.todayList(listOf(current, optOut, promised, disputed, recent, big), 10, today)
        assertEquals(listOf("big", "disputed", "optout"), list.map { it.first.id })
        // The large debt due since January scores 55, with reasons big_balance and late.
        assertEquals(Rules.Priority(55, "remind", listOf("big_balance", "late"), "overdue"), list[0].second)
        assertEquals(30, list[1].second.score)
        // The opted-out account stays on the list, but with action call and opt_out as its first
        // reason.
        assertEquals("call", list[2].second.action)
        assertEquals("opt_out", list[2].second.reasons[0])
        // A contact the day before gives wait, with contacted_recently first. A pending promise
        // also gives wait.
        val waiting = Rules.priority(recent, 100_000.0, 10, today)
        assertEquals("wait", waiting.action)
        assertEquals("contacted_recently", waiting.reasons[0])
        assertEquals("wait", Rules.priority(promised, 100_000.0, 10, today).action)
    }

    @Test fun metricsCountOpenAccountsAndConfirmedPayments() {
        val accounts = listOf(acct("late", 1000.0, "2026-03-01"), acct("promised", 500.0, "2026-03-01", promise = "2026-03-11"),
            acct("future", 300.0, "2026-04-01"), acct("paid", 100.0, paid = 100.0))
        val payments = listOf(Payment(amount = 200.0, date = "2026-03-09", confirmed = true),
            Payment(amount = 400.0, date = "2026-02-27", confirmed = true), Payment(amount = 999.0, date = today))
        val m = Rules.metrics(accounts, payments, today)
        // 1000 + 500 + 300 = 1800. The fully paid account adds nothing.
        assertEquals(1800.0, m.outstanding, 0.0)
        // Only the late account counts. The promised one is past due but excluded, and the future
        // one is not yet due.
        assertEquals(1000.0, m.overdue, 0.0)
        // Only the confirmed 200 from the day before counts. The 400 from eleven days earlier
        // falls outside the window, and the unconfirmed 999 is never counted.
        assertEquals(200.0, m.recovered, 0.0)
        assertEquals(500.0, m.promised, 0.0)
        assertEquals(1, m.attention)
        // Six buckets, oldest first: 200 (03-09) lands in the last bucket and 400 (02-27) in the
        // one before it.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 400.0, 200.0), m.weeks)
    }

    @Test fun messagingIsBlockedByOptOutQuietHoursAndCooldown() {
        assertEquals("opt_out", Rules.canMessage(acct("a", 1.0, optOut = true), 10, today))
        // With quiet hours from 19 to 8, hours 19 and 7 are blocked and 8 is allowed. The start
        // hour is quiet and the end hour is open.
        assertEquals("quiet_hours", Rules.canMessage(acct("a", 1.0), 19, today))
        assertEquals("quiet_hours", Rules.canMessage(acct("a", 1.0), 7, today))
        assertNull(Rules.canMessage(acct("a", 1.0), 8, today))
        // With a 3-day cooldown, a contact two days ago blocks and one three days ago does not. A
        // promise due today lifts the cooldown even after a contact yesterday.
        assertEquals("cooldown", Rules.canMessage(acct("a", 1.0, lastContact = "2026-03-08"), 10, today))
        assertNull(Rules.canMessage(acct("a", 1.0, lastContact = "2026-03-07"), 10, today))
        assertNull(Rules.canMessage(acct("a", 1.0, lastContact = "2026-03-09", promise = today), 10, today))
    }

    @Test fun promiseDatesAreFoundInSpanish() {
        // "pasado mañana" is taken over "mañana" inside it, giving the 12th, not the 11th.
        assertEquals("2026-03-12" to "pasado mañana", Rules.parsePromiseDate("Pasado mañana te pago", today))
        assertEquals("2026-03-11" to "mañana", Rules.parsePromiseDate("mañana", today))
        // "el viernes" wins over "mañana" in the same text, giving Friday the 13th.
        assertEquals("2026-03-13" to "el viernes", Rules.parsePromiseDate("Mañana no, el viernes", today))
        assertEquals("2026-03-24" to "en dos semanas", Rules.parsePromiseDate("en dos semanas", today))
        // On 03-10, 5 March has passed, so the date rolls to the next year.
        assertEquals("2027-03-05", Rules.parsePromiseDate("el 5 de marzo", today)!!.first)
        // "el martes" said on a Tuesday means the next week's Tuesday.
        assertEquals("2026-03-17", Rules.parsePromiseDate("el martes", today)!!.first)
        assertEquals(today to "hoy", Rules.parsePromiseDate("hoy mismo", today))
        // fin de mes is the month's last day, and quincena is the 15th.
        assertEquals("2026-03-31", Rules.parsePromiseDate("a fin de mes", today)!!.first)
        assertEquals("2026-03-15", Rules.parsePromiseDate("en la quincena", today)!!.first)
        assertNull(Rules.parsePromiseDate("no sé", today))
    }

    @Test fun redactHidesPersonalDataAndRestoreBringsItBack() {
        val text = "Hola Pedro Construcción, tel 809-555-0111, pedro@mail.com, cuenta 123456789012. Pedro dijo que sí."
        // A name is replaced by its label, and the bare first name later gets a numbered label.
        // Phone, email and long digit runs get generic tags, and a null name is skipped. Five
        // replacements are made, and restore uses r.map to bring back the exact original text.
        val r = Rules.redact(text, listOf("Pedro Construcción" to "CLIENTE", null to "NEGOCIO"))
        assertEquals("Hola [CLIENTE], tel [TEL], [EMAIL], cuenta [CUENTA]. [CLIENTE_2] dijo que sí.", r.text)
        assertEquals(5, r.count)
        assertEquals(text, Rules.restore(r.text, r.map))
    }

    @Test fun intentsAndNextSteps() {
        assertEquals(listOf("claims_paid"), Rules.ruleIntents("Ya te transferí, aquí el comprobante"))
        assertEquals(listOf("opt_out"), Rules.ruleIntents("NO"))
        assertEquals(listOf("dispute"), Rules.ruleIntents("La factura está mal"))
        // Both intents are found, and the returned order is not their order in the text.
        assertEquals(listOf("promise_to_pay", "hardship"), Rules.ruleIntents("Estoy esperando que me paguen. El viernes te transfiero."))
        assertEquals(listOf("ask_info"), Rules.ruleIntents("¿Cuánto debo?"))
        // A greeting alone yields no intent.
        assertEquals(emptyList<String>(), Rules.ruleIntents("hola"))
        assertEquals("Read and decide", Rules.nextStep("other"))
    }

    @Test fun cellDatesNormalize() {
        // A timestamp is cut to its date. A day/month without a year takes today's year, and
        // two-digit years 25 and 26 expand to 2025 and 2026.
        assertEquals("2026-03-05", Rules.cellDate("2026-03-05T10:30", today))
        assertEquals("2026-03-05", Rules.cellDate("5/3", today))
        assertEquals("2025-12-01", Rules.cellDate("01.12.25", today))
        assertEquals("2026-03-05", Rules.cellDate("05-mar-26", today))
        assertEquals("2026-03-05", Rules.cellDate("5 de marzo", today))
        // An impossible day (31 February) and an unknown month name both give null.
        assertNull(Rules.cellDate("31/02/2026", today))
        assertNull(Rules.cellDate("5 de foo", today))
    }

    @Test fun receiptsAreCheckedAgainstAccountsAndPayments() {
        val biz = Biz("Materiales Cibao SRL", "Rafael Peña")
        val pedro = acct("pedro", 85_000.0, "2026-03-01").copy(customer = "Pedro Construcción")
        val accounts = listOf(pedro, acct("other", 40_000.0))
        val payments = listOf(Payment(reference = "BR 1"))
        // The base receipt is 85,000, dated today, reference X9, status Completada. The map + lets
        // each pair in r override a key, and id names the account to check against.
        fun check(vararg r: Pair<String, Any?>, id: String? = null) = Rules.verifyReceipt(
            mapOf("amount" to "85,000", "date" to today, "reference" to "X9", "status" to "Completada") + r, accounts, payments, biz, id, today)
        fun codes(c: Rules.Check) = c.flags.map { it.code }

        val ok = check("beneficiary" to "Materiales Cibao", "sender" to "Pedro")
        // Partial names for the beneficiary and sender still give a match, exact, on the 85,000
        // account.
        assertEquals("match", ok.verdict)
        assertEquals("exact" to pedro, ok.kind to ok.account)
        // The reference comparison ignores case and spaces, so "br1" hits the stored "BR 1".
        assertEquals(listOf("duplicate_reference"), codes(check("reference" to "br1")))
        // A receipt dated tomorrow is suspicious, while one from 2026-01-01 only needs review.
        assertEquals("suspicious", check("date" to "2026-03-11").verdict)
        assertEquals("review" to listOf("old_date"), check("date" to "2026-01-01").let { it.verdict to codes(it) })
        // Flags come out in this fixed order. A status other than Completada and another
        // beneficiary are each flagged, and looks_edited fires on the Boolean true.
        assertEquals(listOf("no_amount", "no_reference", "not_completed", "beneficiary_mismatch", "looks_edited"),
            codes(check("amount" to null, "reference" to "", "status" to "Pendiente", "beneficiary" to "Juan Pérez", "looks_edited" to true)))
        // The string "true" for looks_edited raises no flag.
        assertEquals(listOf("no_date"), codes(check("date" to null, "looks_edited" to "true")))
        // Checked against the account by id, 50,000 of 85,000 is a partial amount and 90,000 is
        // more than owed.
        assertEquals("partial" to listOf("partial_amount"), check("amount" to "50000", id = "pedro").let { it.kind to codes(it) })
        assertEquals(listOf("more_than_owed"), codes(check("amount" to "90000", id = "pedro")))
        // With an amount that fits no balance, the sender's full name still links the account.
        assertEquals("pedro", check("amount" to "1.234", "sender" to "Pedro Construcción").account?.id)
        assertEquals(listOf("no_matching_invoice"), codes(check("amount" to "777")))
    }

    @Test fun draftsAreGuardedAndTemplated() {
        val a = acct("a", 5000.0, "2026-02-20")
        // guard strips the surrounding quotes and appends OPT_OUT on a new line.
        val ok = Rules.guard("\"Hola, tu saldo es RD$5,000. ¿Qué día pagas?\"", a)
        assertTrue(ok.ok)
        assertEquals("Hola, tu saldo es RD$5,000. ¿Qué día pagas?\n" + Rules.OPT_OUT, ok.text)
        // Text already ending in "responde no" gets nothing appended.
        assertEquals("x. Si no, responde no", Rules.guard("x. Si no, responde no", a).text)
        // The problems appear in this order: an amount other than the 5,000 balance, the lawyer
        // threat, and length over the limit.
        assertEquals(listOf("wrong_amount", "threat", "too_long"), Rules.guard("Pagas o llamo al abogado " + "a".repeat(700), a).problems)

        val biz = Biz("Materiales Cibao SRL", "Rafael", "Banreservas 123")
        val t = Rules.template(a.copy(customer = "Grupo Vega"), biz, "amable", today)
        // Four lines: the greeting with balance, invoice and due date in Spanish, then the
        // transfer details, the business signature and OPT_OUT.
        assertEquals(listOf("Hola Grupo Vega, esperamos que estés bien. Queríamos dar seguimiento a RD$5,000 (factura F-a), que venció el 20 de febrero. ¿Podrías confirmarnos si tienes previsto realizar el pago esta semana?",
            "Puedes pagar por transferencia a: Banreservas 123.", "— Materiales Cibao SRL", Rules.OPT_OUT), t.lines())
        // Due 02-20 and checked on 03-10, the account is 18 days late, and the final tone states
        // that count.
        assertTrue(Rules.template(a, biz, "final", today).contains("tiene 18 días vencido"))
        assertTrue(Rules.template(a, biz, "firme", today).contains("venció el 20 de febrero"))
        // With a promise, the final tone cites the promised date.
        assertTrue(Rules.template(a.copy(promise = Promise("2026-03-01")), biz, "final", today).contains("el 1 de marzo quedamos"))
        // The friendly template passes guard for its own account.
        assertTrue(Rules.guard(Rules.template(a, biz, "amable", today), a).ok)
    }

    @Test fun whatsAppNumbersGetTheCountryCode() {
        // Ten digits with a 809 or 829 area code gain a leading 1, and "+1" is kept as 1. A 305
        // number stays at ten digits, and null gives "".
        assertEquals("18095551234", Rules.waNumber("(809) 555-1234"))
        assertEquals("18295551234", Rules.waNumber("+1 829 555 1234"))
        assertEquals("3055551234", Rules.waNumber("305-555-1234"))
        assertEquals("", Rules.waNumber(null))
    }
}
