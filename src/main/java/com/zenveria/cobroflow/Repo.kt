/*
 * Keeps one business's data in sync between Firestore and the app, and writes changes back to it.
 * start signs in, stores the uid, then attaches snapshot listeners on the business document and
 * its accounts and payments subcollections. Each listener rebuilds its state flow in full on every
 * snapshot. update, addPayment and seedDemo all write under the same business path keyed by uid,
 * so they are meant to run after start has set it; logAi and seedDemo return quietly while it is
 * null. Writes return nothing, and their effects reach callers through the listeners and state
 * flows.
 */
package com.zenveria.cobroflow

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

/** Data layer. One Firestore snapshot listener each for the business doc, accounts and payments. */
class Repo {
    private val db = Firebase.firestore
    /**
     * Replaced as a whole on each snapshot; missing or non-string fields fall back to empty
     * strings, and tone falls back to "amable".
     */
    val biz = MutableStateFlow(Biz())
    val accounts = MutableStateFlow<List<Account>>(emptyList())
    val payments = MutableStateFlow<List<Payment>>(emptyList())
    /**
     * Set to true by the first accounts snapshot, even an empty one; a failed one leaves it as it
     * was, and nothing here sets it back to false.
     */
    val ready = MutableStateFlow(false)

    /**
     * Null until start has signed in; it is also the id of the business document every read and
     * write uses.
     */
    var uid: String? = null
    /**
     * Firestore numbers may come back as Long or Double; both become Double, and a missing or
     * non-numeric value reads as 0.0, e.g. 85000L gives 85000.0.
     */
    private fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0

    suspend fun start() {
        val auth = Firebase.auth
        // An existing signed-in user is reused, so the same business document stays in use;
        // anonymous sign-in only happens when there is no user.
        val user = auth.currentUser ?: auth.signInAnonymously().await().user!!
        uid = user.uid
        val doc = db.collection("biz").document(uid!!)
        // A listener error gives a null snapshot, which keeps the last value; a missing document
        // reads as defaults.
        doc.addSnapshotListener { s, _ ->
            val d = (s ?: return@addSnapshotListener).data ?: emptyMap<String, Any>()
            biz.value = Biz(
                name = d["name"] as? String ?: "",
                owner = d["owner"] as? String ?: "",
                bank = d["bank"] as? String ?: "",
                tone = d["tone"] as? String ?: "amable",
            )
        }
        // A failed snapshot is null; it leaves the old list and ready as they were.
        doc.collection("accounts").addSnapshotListener { s, _ ->
            accounts.value = s?.documents?.map { d -> toAccount(d.id, d.data ?: emptyMap()) } ?: return@addSnapshotListener
            ready.value = true
        }
        doc.collection("payments").addSnapshotListener { s, _ ->
            payments.value = s?.documents?.map { d ->
                val m = d.data ?: emptyMap<String, Any>()
                // Positional fields are id, accountId, amount, date (empty if absent), reference,
                // bank and confirmed; confirmed is true only for a stored boolean true.
                Payment(d.id, m["accountId"] as? String, num(m["amount"]),
                    m["date"] as? String ?: "", m["reference"] as? String,
                    m["bank"] as? String, m["confirmed"] == true)
            } ?: return@addSnapshotListener
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun toAccount(id: String, d: Map<String, Any>): Account {
        // The promise is kept only when it has a string date; its phrase defaults to an empty
        // string.
        val promise = d["promise"] as? Map<String, Any>
        // Each stored map becomes one Event in the same order; kind and at default to empty
        // strings, and the other fields stay null when absent or of another type.
        val history = (d["history"] as? List<Map<String, Any>>)?.map { h ->
            Event(
                kind = h["kind"] as? String ?: "", at = h["at"] as? String ?: "",
                intent = h["intent"] as? String, summary = h["summary"] as? String,
                amount = (h["amount"] as? Number)?.toDouble(),
                source = h["source"] as? String,
            )
        } ?: emptyList()
        // Counts default to 0, and disputed and optOut are true only for a boolean true, so a
        // string "true" reads as false.
        return Account(
            id = id,
            customer = d["customer"] as? String ?: "",
            phone = d["phone"] as? String,
            invoice = d["invoice"] as? String,
            amount = num(d["amount"]), paid = num(d["paid"]),
            issued = d["issued"] as? String, due = d["due"] as? String,
            promise = (promise?.get("date") as? String)?.let { date ->
                Promise(date, promise?.get("phrase") as? String ?: "")
            },
            promisesBroken = (d["promisesBroken"] as? Number)?.toInt() ?: 0,
            disputed = d["disputed"] == true,
            optOut = d["optOut"] == true,
            lastContact = d["lastContact"] as? String,
            contacts = (d["contacts"] as? Number)?.toInt() ?: 0,
            history = history,
        )
    }

    /**
     * Points at one account under the signed-in business, so it needs uid from start.
     */
    private fun acc(id: String) = db.collection("biz").document(uid!!).collection("accounts").document(id)

    fun update(id: String, patch: Map<String, Any?>, event: Map<String, Any?>? = null) {
        // Works on a copy, so the caller's patch map is left unchanged when updatedAt and history
        // are added.
        val set = patch.toMutableMap<String, Any?>()
        // The server fills in the time, so the device clock plays no part in updatedAt.
        set["updatedAt"] = FieldValue.serverTimestamp()
        if (event != null) {
            // The entry starts with today's date; because putAll runs afterward, an at in event
            // overrides it, while null values are filtered out and cannot blank it.
            val ev = mutableMapOf<String, Any?>("at" to Rules.today())
            ev.putAll(event.filterValues { it != null })
            // arrayUnion appends without reading the document first, but skips an entry equal to
            // one already stored, so two identical events on the same day end up as one.
            set["history"] = FieldValue.arrayUnion(ev)
        }
        // The returned task is not awaited; the changed account reaches the app through the
        // accounts listener.
        acc(id).update(set)
    }

    /**
     * Null values are dropped and createdAt is set by the server; add generates the document id,
     * which the payments listener then uses as the Payment id.
     */
    fun addPayment(p: Map<String, Any?>) {
        db.collection("biz").document(uid!!).collection("payments")
            .add(p.filterValues { it != null } + ("createdAt" to FieldValue.serverTimestamp()))
    }

    /** AI run log: feature, source, model, timing and output size.
     *  Best-effort; silently skipped before sign-in. */
    fun logAi(l: Ai.Log) {
        val u = uid ?: return
        // model is cut to 40 characters and reason to 200, so each log entry stays small.
        db.collection("biz").document(u).collection("ai_log").add(
            mapOf(
                "feature" to l.feature, "source" to l.source, "mode" to "-",
                "model" to l.model.take(40), "ms" to l.ms, "bytesOut" to l.bytesOut,
                "redacted" to l.redacted, "reason" to l.reason.take(200),
                "at" to FieldValue.serverTimestamp(), "platform" to "android",
            ),
        )
    }

    /** Seeds the demo business doc, then its accounts and payments in one batch write. */
    suspend fun seedDemo() {
        val u = uid ?: return
        // Every date is an offset from today, so the mix of overdue, upcoming and promised
        // accounts looks the same whenever the demo is seeded; d(-20) is 20 days ago.
        val t = Rules.today()
        fun d(off: Int) = Rules.addDays(t, off)

        val doc = db.collection("biz").document(u)
        // set replaces the whole business document, and it is awaited before the batch is built.
        doc.set(mapOf(
            "name" to "Materiales Cibao SRL", "owner" to "Rafael Peña",
            "bank" to "Banreservas cta. corriente a nombre de Materiales Cibao SRL",
            "tone" to "amable",
        )).await()

        // The rows cover a spread of states: not yet due, recently and long overdue, partly paid,
        // promised (upcoming and already passed), disputed and opted out.
        val rows = listOf(
            mapOf("customer" to "Pedro Construcción", "phone" to "8095550111", "invoice" to "F-2041", "amount" to 85000, "issued" to d(-50), "due" to d(-20), "contacts" to 2, "history" to importHistory(t, mapOf("kind" to "message", "at" to d(-12)), mapOf("kind" to "message", "at" to d(-6)))),
            mapOf("customer" to "Carlos Trading", "phone" to "8295550122", "invoice" to "F-2055", "amount" to 45000, "issued" to d(-45), "due" to d(-15), "contacts" to 1, "lastContact" to d(-5), "history" to importHistory(t)),
            mapOf("customer" to "Maria Supplies", "phone" to "8495550133", "invoice" to "F-2060", "amount" to 12500, "issued" to d(-40), "due" to d(-10), "contacts" to 1, "lastContact" to d(-2), "promise" to mapOf("date" to d(3), "phrase" to "el jueves"), "history" to importHistory(t, mapOf("kind" to "reply", "at" to d(-2), "intent" to "promise_to_pay", "summary" to L("Promises to pay on Thursday", "Promete pagar el jueves")))),
            mapOf("customer" to "Luis Electronics", "phone" to "8095550144", "invoice" to "F-2063", "amount" to 23000, "paid" to 8000, "issued" to d(-35), "due" to d(-5), "contacts" to 1, "lastContact" to d(-8), "history" to importHistory(t)),
            mapOf("customer" to "Ferretería Don Bosco", "phone" to "8295550155", "invoice" to "F-1990", "amount" to 132000, "paid" to 32000, "issued" to d(-110), "due" to d(-80), "contacts" to 4, "promisesBroken" to 2, "lastContact" to d(-9), "history" to importHistory(t, mapOf("kind" to "reply", "at" to d(-9), "intent" to "hardship", "summary" to L("Says business is slow", "Dice que el negocio está flojo")))),
            mapOf("customer" to "Constructora Yaque", "phone" to "8095550166", "invoice" to "F-2012", "amount" to 156000, "issued" to d(-75), "due" to d(-45), "contacts" to 3, "disputed" to true, "lastContact" to d(-4), "history" to importHistory(t, mapOf("kind" to "reply", "at" to d(-4), "intent" to "dispute", "summary" to L("Says they were billed for 20 extra bags of cement", "Dice que le facturaron 20 sacos de cemento de más")))),
            mapOf("customer" to "Inversiones Gómez", "phone" to "8495550177", "invoice" to "F-2070", "amount" to 67500, "issued" to d(-28), "due" to d(-3), "history" to importHistory(t)),
            mapOf("customer" to "Colmado La Esquina", "phone" to "8095550188", "invoice" to "F-2072", "amount" to 8900, "issued" to d(-25), "due" to d(-1), "history" to importHistory(t)),
            mapOf("customer" to "Talleres Rodríguez", "phone" to "8295550199", "invoice" to "F-2066", "amount" to 41000, "issued" to d(-33), "due" to d(-8), "contacts" to 1, "lastContact" to d(-1), "promise" to mapOf("date" to d(-1), "phrase" to "ayer"), "history" to importHistory(t)),
            mapOf("customer" to "Ana Martínez Diseño", "phone" to "8095550200", "invoice" to "F-2075", "amount" to 18500, "issued" to d(-27), "due" to d(2), "history" to importHistory(t)),
            mapOf("customer" to "Repuestos El Cibao", "phone" to "8495550211", "invoice" to "F-1975", "amount" to 98000, "issued" to d(-130), "due" to d(-100), "contacts" to 5, "optOut" to true, "history" to importHistory(t, mapOf("kind" to "reply", "at" to d(-30), "intent" to "opt_out", "summary" to L("Asked not to be messaged", "Pidió que no le escriban")))),
            mapOf("customer" to "Hotel Gurabo", "phone" to "8095550222", "invoice" to "F-2080", "amount" to 74000, "issued" to d(-10), "due" to d(20), "history" to importHistory(t)),
            mapOf("customer" to "Eventos Tamboril", "phone" to "8295550233", "invoice" to "F-2068", "amount" to 35600, "issued" to d(-31), "due" to d(-6), "contacts" to 1, "lastContact" to d(-6), "history" to importHistory(t)),
            mapOf("customer" to "Plaza Bella Vista", "phone" to "8095550244", "invoice" to "F-2079", "amount" to 52000, "issued" to d(-14), "due" to d(16), "history" to importHistory(t)),
        )
        // Row values override these defaults.
        val defaults = mapOf<String, Any?>("paid" to 0, "promisesBroken" to 0, "contacts" to 0, "disputed" to false, "optOut" to false, "source" to "demo")
        // The batch writes all accounts and payments together, so either all of them land or none
        // do.
        val batch = db.batch()
        // document() with no argument creates a new id, so seeding again adds a second set of
        // accounts instead of overwriting the first.
        rows.forEach { row -> batch.set(doc.collection("accounts").document(), defaults + row) }

        // Each triple is amount, date and reference; none of them carries an accountId, so the
        // parsed Payment has a null accountId.
        val pays = listOf(
            Triple(25000, d(-2), "BR90455120"), Triple(32000, d(-9), "POP7781203"),
            Triple(8000, d(-8), "BHD5521098"), Triple(18000, d(-15), "BR90341177"),
            Triple(26000, d(-21), "APAP661204"), Triple(16000, d(-29), "POP7712004"),
        )
        // Each payment is stored as a confirmed match with no flags, so the payments listener
        // reads confirmed as true.
        pays.forEach { (a, date, ref) ->
            batch.set(doc.collection("payments").document(), mapOf(
                "amount" to a, "date" to date, "reference" to ref,
                "verdict" to "match", "confirmed" to true, "flags" to emptyList<String>(), "source" to "demo",
            ))
        }
        // Awaited, so seedDemo returns only once every seed document is committed; the listeners
        // set up by start then deliver them.
        batch.commit().await()
    }

    /** History that starts with a demo import entry dated [t], followed by [actions]. */
    private fun importHistory(t: String, vararg actions: Map<String, Any>): List<Map<String, Any>> =
        listOf<Map<String, Any>>(mapOf("kind" to "import", "at" to t, "source" to "demo")) + actions
}
