/*
 * Checks how Repo reads and writes Firebase documents. Before each test the user is signed out and
 * start runs, which gives the repo a uid. biz() addresses that user's business document, which
 * holds the accounts and payments subcollections. The tests write raw documents with mixed or
 * wrong types and compare the repo's flows against exact values, so they pin each field's coercion
 * and default.
 */
package com.zenveria.cobroflow

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class RepoTest {
    private val repo = Repo()

    /**
     * runBlocking waits for start, so repo.uid is set before biz() dereferences it.
     */
    @Before fun start() = runBlocking {
        Firebase.auth.signOut()
        repo.start()
    }

    private fun biz() = Firebase.firestore.collection("biz").document(repo.uid!!)

    @Test fun storedDocumentsAreReadWithTheirDefaults() {
        biz().set(mapOf("name" to "Cibao", "tone" to 3))
        biz().collection("accounts").document("a1").set(mapOf(
            "customer" to "Pedro", "amount" to 85000, "paid" to 1500.5, "promise" to mapOf("phrase" to "luego"),
            "disputed" to "true", "optOut" to true, "contacts" to 2L,
            "history" to listOf(mapOf("kind" to "reply", "at" to "2026-03-01", "intent" to "dispute", "amount" to 100, "summary" to 7)),
        ))
        biz().collection("payments").add(mapOf("amount" to 25000, "date" to "2026-03-02", "confirmed" to "yes", "reference" to "BR1"))
        // The numeric tone 3 is not kept and gives way to amable. The two unset text fields read
        // as empty strings.
        assertEquals(Biz("Cibao", "", "", "amable"), repo.biz.value)
        // The expected Account shows the per-field rules. The Int amount widens to Double, the
        // string "true" does not set disputed, and a promise holding only a phrase is dropped. The
        // Long contacts becomes 2, and the event's Int summary is ignored while its Int amount
        // becomes 100.0.
        assertEquals(Account("a1", "Pedro", amount = 85000.0, paid = 1500.5, optOut = true, contacts = 2,
            history = listOf(Event("reply", "2026-03-01", "dispute", amount = 100.0))), repo.accounts.value.single())
        val p = repo.payments.value.single()
        // The string "yes" is not taken as confirmed, and a payment without accountId reads as
        // null.
        assertEquals(Payment(p.id, null, 25000.0, "2026-03-02", "BR1"), p)
    }

    @Test fun updatesPatchTheAccountAndAppendEachNewEventOnce() {
        biz().collection("accounts").document("a1").set(mapOf("customer" to "Pedro", "amount" to 100))
        // The same payment event is sent twice, once with a null intent. The history still ends
        // with a single payment event, dated today because it had no at.
        repo.update("a1", mapOf("paid" to 40.0), mapOf("kind" to "payment", "amount" to 40.0, "intent" to null))
        repo.update("a1", mapOf("paid" to 40.0), mapOf("kind" to "payment", "amount" to 40.0))
        repo.update("a1", mapOf(), mapOf("kind" to "note", "at" to "2026-01-01"))
        val a = repo.accounts.value.single()
        assertEquals(40.0, a.paid, 0.0)
        assertEquals(listOf(Event("payment", Rules.today(), amount = 40.0), Event("note", "2026-01-01")), a.history)
        // addPayment accepts an Int amount and a null bank.
        repo.addPayment(mapOf("accountId" to "a1", "amount" to 40, "bank" to null))
        assertEquals("a1", repo.payments.value.single().accountId)
    }

    @Test fun demoSeedAddsAccountsAndPayments() = runBlocking {
        // The seed writes 14 accounts and 6 payments, all of them confirmed.
        repo.seedDemo()
        assertEquals("Materiales Cibao SRL", repo.biz.value.name)
        assertEquals(14, repo.accounts.value.size)
        assertEquals(2, repo.accounts.value.first { it.customer == "Pedro Construcción" }.contacts)
        assertEquals(List(6) { true }, repo.payments.value.map { it.confirmed })
    }
}
