/*
 * The one screen. onCreate loads the UI language and creates the data layer and the AI layer; the
 * content starts both, offers the demo data to a business with no accounts, and then shows home,
 * today, receipts and the AI inspector, or one account with its reminder, reply and receipt tools.
 */
package com.zenveria.cobroflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import java.time.LocalTime

/**
 * Holds the data layer and the AI layer, both made in onCreate, and two Compose states that carry
 * the answers of the old activity callbacks into the composition. Picking a receipt goes out
 * through startActivityForResult and comes back through onActivityResult into picked. The cloud
 * question suspends on consent until the dialog answers it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so every composable that reads it finds it set; the
     * tests read its flows through the activity as well.
     */
    lateinit var repo: Repo
    lateinit var ai: Ai

    /** The receipt image that the picker handed back, until the account view takes it. */
    private val picked = mutableStateOf<Uri?>(null)

    /** The owner's pending answer to the cloud question, while its dialog shows. */
    private val consent = mutableStateOf<CompletableDeferred<Boolean>?>(null)

    /**
     * The order is needed: the language is loaded before the first composition so the first labels
     * are in the chosen language, and repo is made before Ai because Ai takes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lang.load(this)
        repo = Repo()
        ai = Ai(this, repo)
        // Screen reads repo and ai, so it can only be set once both fields are assigned.
        setContent { Screen() }
    }

    /** androidx.activity's result API is not served, so the picker answers here. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with this request code is taken. A cancelled pick leaves picked
        // as it was, and a null data URI is skipped later by filterNotNull.
        if (requestCode == PICK_RECEIPT && resultCode == Activity.RESULT_OK) picked.value = data?.data
    }

    /**
     * Read fresh at each call, so priority, the today list and the messaging block all use the
     * hour of that composition.
     */
    private fun hour() = LocalTime.now().hour

    @Composable
    private fun Screen() {
        // Collecting the three flows as state makes the whole screen recompose on every change to
        // the repository.
        val ready by repo.ready.collectAsState()
        val accounts by repo.accounts.collectAsState()
        val payments by repo.payments.collectAsState()
        val scope = rememberCoroutineScope()
        // Kept at screen level and passed into AccountView, so the chosen mode stays the same when
        // accounts are opened and closed. The keys stay "smart", "private" or "cloud" whatever the
        // language.
        val mode = remember { mutableStateOf("smart") }
        var tab by remember { mutableStateOf(0) }
        // Id of the open account; null shows the tabs.
        var open by remember { mutableStateOf<String?>(null) }
        // Runs once when Screen enters the composition. The remote settings are loaded only after
        // repo.start returns, because both run in this one coroutine.
        LaunchedEffect(Unit) {
            repo.start()
            ai.loadRemoteConfig()
        }
        Column(Modifier.fillMaxSize().background(palette.bg)) {
            Row(Modifier.fillMaxWidth().background(palette.hero).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("CobroFlow", Modifier.weight(1f), color = palette.onBrand, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                TextButton(onClick = { Lang.set(this@MainActivity, !Lang.es) }) {
                    Text(if (Lang.es) "English" else "Español", color = palette.onBrand)
                }
            }
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("smart" to L("Smart", "Inteligente"), "private" to L("Private", "Privado"), "cloud" to L("Cloud", "Nube"))
                    .forEach { (m, label) -> FilterChip(mode.value == m, { mode.value = m }, { Text(label) }) }
            }
            // Looked up again in the current list on every recomposition, so edits from the
            // repository show at once. If the id is no longer in the list, a is null and the tabs
            // return.
            val a = accounts.firstOrNull { it.id == open }
            when {
                // The order of the branches matters: nothing is judged empty until the repository
                // says it is ready, so the demo offer never flashes during loading.
                !ready -> Text(L("Loading…", "Cargando…"), Modifier.padding(16.dp), color = palette.muted)
                accounts.isEmpty() -> Column(Modifier.padding(16.dp)) {
                    Text(L("No accounts yet.", "Todavía no hay cuentas."), color = palette.ink)
                    // Seeding runs in the screen's scope. The list appears once the accounts flow
                    // emits the new accounts.
                    Button(onClick = { scope.launch { seedDemoData(repo) } }) { Text(L("Load demo data", "Cargar datos de ejemplo")) }
                }
                // The account view replaces the tabs completely; its back action clears open.
                a != null -> AccountView(a, mode) { open = null }
                else -> {
                    // The tab index picks the branch below: 0 home, 1 today, 2 receipts, and any
                    // other index the inspector.
                    val tabs = listOf(L("Home", "Inicio"), L("Today", "Hoy"), L("Receipts", "Recibos"), L("Inspector", "Inspector"))
                    TabRow(tab, containerColor = palette.card) {
                        tabs.forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t) }) }
                    }
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                        when (tab) {
                            0 -> home(accounts, payments) { open = it }
                            1 -> today(accounts) { open = it }
                            2 -> receipts(accounts, payments)
                            else -> inspector()
                        }
                    }
                }
            }
        }
        // Drawn after the column so the dialog sits over either view. reply clears the state
        // before completing the deferred, so the dialog closes and the suspended askConsent
        // resumes with the answer. Dismissing counts as no.
        consent.value?.let { answer ->
            fun reply(yes: Boolean) { consent.value = null; answer.complete(yes) }
            AlertDialog(
                onDismissRequest = { reply(false) },
                title = MainActivityTexts.cloudGeminiTitle, text = MainActivityTexts.cloudGeminiText,
                confirmButton = { TextButton(onClick = { reply(true) }, content = MainActivityTexts.yesThisOnceLabel) },
                dismissButton = { TextButton(onClick = { reply(false) }, content = MainActivityTexts.noLabel) },
            )
        }
    }

    /**
     * Builds the summary card from Rules.metrics and then the open accounts, ordered by priority
     * score.
     */
    private fun LazyListScope.home(accounts: List<Account>, payments: List<Payment>, onOpen: (String) -> Unit) {
        val m = Rules.metrics(accounts, payments)
        item {
            PlainCard {
                Figure(L("Outstanding", "Por cobrar"), Rules.moneyShort(m.outstanding), palette.ink)
                Figure(L("Overdue", "Vencido"), Rules.moneyShort(m.overdue), palette.red)
                Figure(L("Recovered this month", "Recuperado este mes"), Rules.moneyShort(m.recovered), palette.green)
                Figure(L("Promised", "Prometido"), Rules.moneyShort(m.promised), palette.amber)
                Figure(L("Need attention today", "Requieren atención hoy"), "${m.attention}", palette.brand)
                // Bars are scaled to the largest weekly figure. When there are no weeks or no
                // positive figure, 1.0 is used so the division below never divides by zero.
                val top = m.weeks.maxOrNull()?.takeIf { it > 0 } ?: 1.0
                Row(Modifier.height(48.dp).padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom) {
                    // Each bar is at least 4 dp high and at most 44 dp. For weeks [0, 5, 10], top
                    // is 10 and the bars are 4, 24 and 44 dp.
                    m.weeks.forEach { w -> Box(Modifier.width(24.dp).height((4 + 40 * w / top).dp).background(palette.brand)) }
                }
            }
        }
        // Accounts with a zero or negative balance are left out of the list.
        val open = accounts.filter { Rules.balance(it) > 0 }
        // The largest open balance, or 1.0 when nothing is open, is passed to priority as its
        // scale.
        val maxBal = open.maxOfOrNull { Rules.balance(it) } ?: 1.0
        val hour = hour()
        // Highest score first. sortedByDescending is stable, so accounts with equal scores keep
        // the order in which the repository lists them.
        val rows = open.map { it to Rules.priority(it, maxBal, hour) }.sortedByDescending { it.second.score }
        // One lazy item per ranked account, drawn from rows by index with the open callback.
        items(rows.size, contentType = HomeContentType(HomeNullContentType, rows)) { HomeItemContent(rows, onOpen, it) }
    }

    private fun LazyListScope.today(accounts: List<Account>, onOpen: (String) -> Unit) {
        // Each row is a pair whose first part is the account, as the key below uses.
        val rows = Rules.todayList(accounts, hour())
        // Only the empty case gets a message; the items call below then adds nothing.
        if (rows.isEmpty()) item { Text(L("Nothing to do today.", "Nada que hacer hoy."), color = palette.muted) }
        // Items are keyed by account id so a row keeps its state when the list reorders. Compose
        // requires these keys to be unique, so an account can appear only once.
        items(rows.size, TodayItemKey({ it.first.id }, rows), TodayItemContentType(TodayItemNullContentType, rows)) {
            TodayAccountRowContent(rows, onOpen)(this, it)
        }
    }

    private fun LazyListScope.receipts(accounts: List<Account>, payments: List<Payment>) {
        // Ordered by the PaymentDateDescending comparator. Unlike the today tab, an empty list
        // shows nothing at all.
        val pays = payments.sortedWith(PaymentDateDescending())
        items(pays.size, contentType = ReceiptsItemsContentType(ReceiptsItemsNullContentType(), pays)) {
            ReceiptItemContent(pays, palette, accounts)(this, it)
        }
    }

    /**
     * Shows where the settings came from, the two model names, the device model status, the
     * connection, and then one item per AI log entry.
     */
    private fun LazyListScope.inspector() {
        item {
            PlainCard {
                Text(L("Settings from", "Ajustes desde") + ": " + ai.configSource, color = palette.ink)
                Text(L("Cloud model", "Modelo nube") + ": " + ai.cloudModel + " · " + L("deep", "profundo") + ": " + ai.deepModel,
                    color = palette.muted, fontFamily = mono, fontSize = 12.sp)
                // The producer runs once when this item enters the composition, and "…" shows
                // until deviceStatus returns.
                val device by produceState("…") { value = ai.deviceStatus() }
                // online() is read only when this item composes, not watched.
                Text("Gemini Nano: $device · " + if (ai.online()) L("online", "en línea") else L("offline", "sin conexión"),
                    color = palette.muted, fontFamily = mono, fontSize = 12.sp)
            }
        }
        // The item count is the log size at composition. The draft handler below takes the first
        // draft_message entry as the latest one.
        items(ai.log.size, contentType = InspectorItemsContentType(InspectorItemsNullContentType(), ai.log)) {
            InspectorItemContent(ai.log, palette, it)
        }
    }

    @Composable
    private fun Figure(label: String, value: String, color: Color) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), color = palette.muted)
            Text(value, color = color, fontFamily = mono, fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    private fun AccountView(a: Account, mode: MutableState<String>, onBack: () -> Unit) {
        val biz by repo.biz.collectAsState()
        val scope = rememberCoroutineScope()
        val busy = remember { mutableStateOf<String?>(null) }
        // The tone starts at the business default each time an account is opened.
        val tone = remember(a.id) { mutableStateOf(biz.tone) }
        val draft = remember(a.id) { mutableStateOf<Ai.Draft?>(null) }
        val text = remember(a.id) { mutableStateOf("") }
        val sent = remember(a.id) { mutableStateOf<String?>(null) }
        val show = remember(a.id) { mutableStateOf(false) }
        val reply = remember(a.id) { mutableStateOf("") }
        val rr = remember(a.id) { mutableStateOf<Ai.ReplyResult?>(null) }
        val rc = remember(a.id) { mutableStateOf<Ai.ReceiptResult?>(null) }
        // Creates a deferred, publishes it in consent so Screen shows the dialog, and suspends
        // until the dialog completes it.
        val askConsent: suspend () -> Boolean = { CompletableDeferred<Boolean>().also { consent.value = it }.await() }
        // Watches picked for this account. picked is cleared first so the same image is not
        // handled twice. The account is looked up again in the repository because a may be stale,
        // and the current mode and lists are passed as they are at pick time.
        LaunchedEffect(a.id) {
            snapshotFlow { picked.value }.filterNotNull().collect { uri ->
                picked.value = null
                val current = repo.accounts.value.firstOrNull { it.id == a.id } ?: a
                runReceiptPick(busy, ai, this@MainActivity, uri, repo.accounts.value, repo.payments.value,
                    repo.biz.value, current, mode.value, askConsent, rc)
            }
        }
        // Null when a message may be sent now; otherwise a reason code: "opt_out", "quiet_hours",
        // or any other code, which is shown as the cooldown notice. A non-null value disables the
        // WhatsApp button.
        val block = Rules.canMessage(a, hour())
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
            TextButton(onClick = onBack) { Text(L("← Back", "← Volver")) }
            PlainCard {
                Text(a.customer, color = palette.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(listOfNotNull(a.invoice, a.phone).joinToString(" · "), color = palette.muted)
                Text(Rules.money(Rules.balance(a)), color = palette.ink, fontFamily = mono, fontSize = 22.sp)
                Text(Rules.STATUS_LABEL[Rules.status(a)] ?: Rules.status(a), color = palette.brand, fontWeight = FontWeight.Bold)
                // The overdue part is added only when the days are above zero. For 8 days it reads
                // "Due: <date> · 8 days overdue".
                Text(L("Due", "Vence") + ": " + Rules.fmtDate(a.due) +
                    Rules.daysOverdue(a).takeIf { it > 0 }?.let { " · $it " + L("days overdue", "días vencido") }.orEmpty(), color = palette.ink)
                a.promise?.let { Text(L("Promise", "Promesa") + ": " + Rules.fmtDate(it.date) + " (" + it.phrase + ")", color = palette.amber) }
                if (block != null) Text(when (block) {
                    "opt_out" -> L("Asked for no messages: call instead", "Pidió no recibir mensajes: mejor llamar")
                    "quiet_hours" -> L("Quiet hours: messages only from ${Rules.quietEnd}:00 to ${Rules.quietStart}:00",
                        "Horario de descanso: mensajes solo de ${Rules.quietEnd}:00 a ${Rules.quietStart}:00")
                    else -> L("Contacted less than ${Rules.cooldownDays} days ago", "Contactado hace menos de ${Rules.cooldownDays} días")
                }, color = palette.red)
            }
            PlainCard {
                Text(L("History", "Historial"), color = palette.ink, fontWeight = FontWeight.Bold)
                // Reversed first and then sorted by time. The sort is stable, so two events with
                // the same time show the later-added one on top.
                a.history.asReversed().sortedByDescending { it.at }.forEach { e ->
                    Text(listOfNotNull(Rules.fmtShort(e.at), Rules.HIST[e.kind] ?: e.kind, e.intent?.let { Rules.INTENT_LABEL[it] ?: it },
                        e.summary, e.amount?.let { Rules.money(it) }).joinToString(" · "), color = palette.muted, fontSize = 13.sp)
                }
            }
            PlainCard {
                Text(L("Reminder", "Recordatorio"), color = palette.ink, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips show the raw tone keys, which are also the values passed to the
                    // draft.
                    listOf("amable", "firme", "final").forEach { t -> FilterChip(tone.value == t, { tone.value = t }, { Text(t) }) }
                }
                // Disabled while any job runs. After the draft, sent takes the preview of the
                // first draft_message log entry, and the preview is hidden again.
                Button(enabled = busy.value == null, onClick = {
                    scope.launch {
                        runAccountDraft(ai, a, biz, mode.value, busy, tone, draft, text)
                        sent.value = ai.log.firstOrNull { it.feature == "draft_message" }?.preview
                        show.value = false
                    }
                }) { Text(L("Draft reminder", "Redactar recordatorio")) }
                if (busy.value == "draft") Text(L("Writing…", "Redactando…"), color = palette.muted)
                draft.value?.let { d ->
                    OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = MainActivityTexts.reviewAndEditLabel)
                    SrcChip(d.source)
                    Trace(d.trace)
                    // The toggle for what was sent appears only for cloud drafts that have a
                    // logged preview.
                    if (d.source == "in_cloud" && sent.value != null) {
                        TextButton(onClick = ToggleShowAction(show)) { ShowToggleLabel(show) }
                        // sent.value was checked non-null by the enclosing condition in this same
                        // composition.
                        if (show.value) Text(sent.value!!, color = palette.ink, fontSize = 11.sp, fontFamily = mono)
                    }
                    // Enabled only when nothing blocks messaging. The text is percent-encoded into
                    // the wa.me link (a comma becomes %2C and $ becomes %24). The contact is then
                    // recorded as today, with the count raised by one and a message event carrying
                    // the draft's source. Clearing the draft hides the editor.
                    Button(enabled = block == null, onClick = {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/" + Rules.waNumber(a.phone) + "?text=" + Uri.encode(text.value))))
                        repo.update(a.id, mapOf("lastContact" to Rules.today(), "contacts" to a.contacts + 1),
                            mapOf("kind" to "message", "source" to d.source))
                        draft.value = null
                    }, content = MainActivityTexts.approveAndOpenWhatsAppLabel)
                }
            }
            PlainCard {
                Text(L("Customer's reply", "Respuesta del cliente"), color = palette.ink, fontWeight = FontWeight.Bold)
                OutlinedTextField(reply.value, { reply.value = it }, Modifier.fillMaxWidth(), placeholder = MainActivityTexts.exampleReplyText)
                Row {
                    TextButton(onClick = { reply.value = MainActivityTexts.EXAMPLE_REPLY }, content = MainActivityTexts.useExampleReplyLabel)
                    // Needs an idle screen and a reply that is not blank.
                    Button(enabled = busy.value == null && reply.value.isNotBlank(), onClick = {
                        scope.launch { runAccountReply(ai, a, biz, mode.value, busy, reply, rr) }
                    }) { Text(L("Read reply", "Leer respuesta")) }
                }
                if (busy.value == "reply") Text(L("Reading…", "Leyendo…"), color = palette.muted)
                rr.value?.let { r ->
                    Text(r.intents.joinToString(" + ") { Rules.INTENT_LABEL[it] ?: it }, color = palette.ink, fontWeight = FontWeight.Bold)
                    r.date?.let { Text(L("Will pay", "Pagará") + ": " + Rules.fmtDate(it) + " (" + r.phrase + ")", color = palette.ink) }
                    r.amount?.let { Text(L("Amount", "Monto") + ": " + Rules.money(it), color = palette.ink) }
                    if (r.summary.isNotBlank()) Text(r.summary, color = palette.muted)
                    SrcChip(r.source)
                    // Green when the rules and the model agree, amber otherwise.
                    Text(if (r.agree) L("Rules and model agree", "Reglas y modelo coinciden")
                        else L("Rules and model disagree", "Reglas y modelo no coinciden"), color = if (r.agree) palette.green else palette.amber)
                    Trace(r.trace)
                    // The next step follows the single main intent, not the full intents list.
                    Text(L("Next step", "Siguiente paso") + ": " + Rules.nextStep(r.intent), color = palette.brand)
                    // The patch holds only what the reply carries: a promise when a date was read,
                    // disputed for a dispute, and optOut for an opt-out. The history event stores
                    // a blank summary as null. Afterwards the result and the input are cleared.
                    Button(onClick = {
                        val patch = mutableMapOf<String, Any?>()
                        r.date?.let { patch["promise"] = mapOf("date" to it, "phrase" to r.phrase) }
                        if ("dispute" in r.intents) patch["disputed"] = true
                        if ("opt_out" in r.intents) patch["optOut"] = true
                        repo.update(a.id, patch, mapOf("kind" to "reply", "intent" to r.intent,
                            "summary" to r.summary.ifBlank { null }, "amount" to r.amount, "source" to r.source))
                        rr.value = null
                        reply.value = ""
                    }, content = MainActivityTexts.recordLabel)
                }
            }
            PlainCard {
                Text(L("Receipt", "Comprobante"), color = palette.ink, fontWeight = FontWeight.Bold)
                // The picker result goes to onActivityResult and then to picked, where the effect
                // above runs the check. The button is disabled while any job runs.
                Button(enabled = busy.value == null, onClick = {
                    @Suppress("DEPRECATION")
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_RECEIPT)
                }) { Text(L("Check a receipt", "Verificar un comprobante")) }
                if (busy.value == "rcpt") Text(L("Checking…", "Verificando…"), color = palette.muted)
                rc.value?.let { ReceiptResultView(it, rc) }
            }
        }
    }

    @Composable
    private fun ReceiptResultView(r: Ai.ReceiptResult, rc: MutableState<Ai.ReceiptResult?>) {
        val c = r.check
        // A null check means nothing could be read from the image.
        if (c == null) Text(L("Nothing could be read from this image.", "No se pudo leer nada de esta imagen."), color = palette.red)
        else {
            Text(Rules.VERDICT[c.verdict] ?: c.verdict, fontWeight = FontWeight.Bold,
                color = when (c.verdict) { "match" -> palette.green; "review" -> palette.amber; else -> palette.red })
            c.flags.forEach { f -> Text("• " + (Rules.FLAG[f.code] ?: f.code), color = if (f.level == "red") palette.red else palette.amber) }
            // A missing amount or an empty reference is shown as a dash.
            Text(listOf(c.amount?.let { Rules.money(it) } ?: "—", Rules.fmtDate(c.date), c.reference.ifBlank { "—" }).joinToString(" · "),
                color = palette.ink, fontFamily = mono)
            Text(L("Account", "Cuenta") + ": " + (c.account?.customer ?: "—") + " (" + c.kind + ")", color = palette.ink)
        }
        r.source?.let { SrcChip(it) }
        Trace(r.trace)
        val acct = c?.account
        // Offered only when the check matched an account and read an amount. The payment is stored
        // first. Then paid is raised from the repository's current value, falling back to the
        // matched account's value, so a stale copy is not used. For example, paid 20,000 and
        // amount 85,000 give 105,000.
        if (c != null && acct != null && c.amount != null) Button(onClick = {
            val amount = c.amount
            repo.addPayment(mapOf("accountId" to acct.id, "amount" to amount, "date" to (c.date ?: Rules.today()),
                "reference" to c.reference.ifBlank { null }, "bank" to r.read["bank"]?.toString(), "verdict" to c.verdict,
                "confirmed" to true, "flags" to c.flags.map { it.code }, "source" to r.source))
            val paid = repo.accounts.value.firstOrNull { it.id == acct.id }?.paid ?: acct.paid
            repo.update(acct.id, mapOf("paid" to paid + amount), mapOf("kind" to "payment", "amount" to amount))
            rc.value = null
        }, content = MainActivityTexts.recordLabel)
    }

    companion object {
        /**
         * Request code sent with the picker and matched in onActivityResult.
         */
        const val PICK_RECEIPT = 7
    }
}
