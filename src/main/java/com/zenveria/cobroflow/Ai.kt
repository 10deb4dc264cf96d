/*
 * Runs three AI features for a collections app: reading a customer's reply, drafting the next
 * reminder, and reading a receipt photo. Each feature follows its own order of Gemini Nano on the
 * phone, anonymized cloud Gemini and local Rules, and it falls back to rules or a template when a
 * model is missing or fails. Every model call goes through run(), which times it, finds where it
 * actually ran, and records a Log entry in the observable list and through repo.logAi.
 * loadRemoteConfig fills the model names and switches that model(), deviceStatus() and
 * readReceipt() read, and until it runs the built-in defaults apply. The mode string steers the
 * features: "cloud" skips Nano, "private" never reaches the cloud, and "smart" limits Nano in
 * understandReply to short replies.
 */
package com.zenveria.cobroflow

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.InferenceSource
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.ai
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────
// Firebase AI: every generate call here runs either on this phone (Gemini Nano)
// or in the cloud (Gemini) — the mode is chosen by each call.
//
// Text sent to the cloud is anonymized on the phone first. The redaction map
// stays on the phone, and the names are restored in the model's reply.
// ─────────────────────────────────────────────────────────────────────────

class Ai(
    private val context: Context,
    private val repo: Repo,
) {
    /**
     * New entries go in at index 0, so the newest is first. As a snapshot list, Compose readers
     * recompose on each add. Every entry is also handed to repo.logAi.
     */
    val log: SnapshotStateList<Log> = mutableStateListOf()

    /**
     * model() reads these two names on each call. loadRemoteConfig replaces them only with values
     * that match its gemini- pattern.
     */
    var cloudModel = "gemini-3.5-flash-lite"
    var deepModel = "gemini-3.5-flash"
    /**
     * When false, deviceStatus() returns "off", so no feature calls Nano.
     */
    var deviceEnabled = true
    /**
     * Read only by readReceipt: when false, a photo never goes to the cloud, even with the owner's
     * consent.
     */
    var cloudImages = true
    /**
     * A label for where the settings came from. It stays "defaults" until loadRemoteConfig
     * finishes or fails.
     */
    var configSource = "defaults"

    /**
     * Fetches at most once per 1800 s. The defaults mirror the current field values, so a key
     * missing remotely keeps what is set now. Any exception, such as a failed fetch when offline,
     * goes to the catch, and fields assigned before the failure keep their new values.
     */
    suspend fun loadRemoteConfig() {
        try {
            val rc = Firebase.remoteConfig
            rc.setConfigSettingsAsync(remoteConfigSettings { minimumFetchIntervalInSeconds = 1800 }).await()
            rc.setDefaultsAsync(mapOf(
                "cobro_cloud_model" to cloudModel,
                "cobro_deep_model" to deepModel,
                "cobro_device_enabled" to "true",
                "cobro_cloud_images_allowed" to "true",
                "cobro_cooldown_days" to "3",
                "cobro_quiet_start" to "19",
                "cobro_quiet_end" to "8",
            )).await()
            rc.fetchAndActivate().await()
            // Allows "gemini-" followed only by word characters, dots and hyphens. For example,
            // "gemini-x.y-lite" is accepted, while "gemini flash" or an empty string is ignored
            // and the old name stays.
            val clean = Regex("^gemini-[\\w.-]+$")
            rc.getString("cobro_cloud_model").let { if (it.matches(clean)) cloudModel = it }
            rc.getString("cobro_deep_model").let { if (it.matches(clean)) deepModel = it }
            deviceEnabled = rc.getBoolean("cobro_device_enabled")
            cloudImages = rc.getBoolean("cobro_cloud_images_allowed")
            // Out-of-range values are ignored rather than clamped. For example, a cooldown of 20
            // days leaves Rules.cooldownDays unchanged. Quiet hours are accepted only with a start
            // in 17..23 and an end in 5..10.
            rc.getLong("cobro_cooldown_days").toInt().let { if (it in 1..14) Rules.cooldownDays = it }
            rc.getLong("cobro_quiet_start").toInt().let { if (it in 17..23) Rules.quietStart = it }
            rc.getLong("cobro_quiet_end").toInt().let { if (it in 5..10) Rules.quietEnd = it }
            // Set only when every step above ran without throwing.
            configSource = "Firebase Remote Config"
        } catch (e: Exception) {
            // Fields assigned before the exception are not reset here.
            configSource = "defaults (offline)"
        }
    }

    // ── Does this phone run Gemini Nano? One call, not a guess. ──────────
    suspend fun deviceStatus(): String {
        // Callers call Nano only on "available". The "off", "downloadable" and "downloading"
        // results only show up in trace text. Any Throwable from the SDK reads as "unavailable".
        if (!deviceEnabled) return "off"
        return try {
            when (FirebaseAIOnDevice.checkStatus()) {
                OnDeviceModelStatus.AVAILABLE -> "available"
                OnDeviceModelStatus.DOWNLOADABLE -> "downloadable"
                OnDeviceModelStatus.DOWNLOADING -> "downloading"
                else -> "unavailable"
            }
        } catch (e: Throwable) { "unavailable" }
    }

    /**
     * A network counts only if it has both INTERNET and VALIDATED, so a network that Android has
     * not validated counts as offline. A missing service, network or capabilities object also
     * returns false.
     */
    fun online(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * A new GenerativeModel is built on each call, so a change to cloudModel or deepModel takes
     * effect at the next call. With a schema the cloud reply is JSON that fits it; without one it
     * is plain text. The low temperature and the 600-token cap apply to every feature.
     */
    private fun model(mode: InferenceMode, schema: Schema?, deep: Boolean = false): GenerativeModel =
        Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
            modelName = if (deep) deepModel else cloudModel,
            generationConfig = generationConfig {
                if (schema != null) {
                    responseMimeType = "application/json"
                    responseSchema = schema
                }
                temperature = 0.2f
                maxOutputTokens = 600
            },
            onDeviceConfig = OnDeviceConfig(mode, 256, 0.1f),
        )

    /**
     * The only path to a model. Exceptions, including the timeout from withTimeout, go to the
     * caller, and a failed call adds no log entry. Bytes, the redaction count and the preview are
     * recorded only when the reply came from the cloud, so an on-device entry always shows 0, 0
     * and null.
     */
    private suspend fun run(
        mode: InferenceMode,
        schema: Schema?,
        feature: String,
        reason: String,
        steps: List<String>,
        redacted: Int = 0,
        preview: String? = null,
        bytes: Int = 0,
        deep: Boolean = false,
        parts: Content.Builder.() -> Unit,
    ): Out {
        val t0 = System.currentTimeMillis()
        // Deep-model calls time out after 20 s and all others after 120 s. draft() relies on the
        // deep timeout failing fast enough to retry with cloudModel.
        val res = withTimeout(if (deep) 20_000 else 120_000) {
            model(mode, schema, deep).generateContent(content { parts() })
        }
        val ms = System.currentTimeMillis() - t0
        // The source comes from the response, not from the mode asked for.
        val src = if (res.inferenceSource == InferenceSource.ON_DEVICE)
            "on_device" else "in_cloud"
        val entry = Log(feature, src, if (src == "on_device") "Gemini Nano"
            else if (deep) deepModel else cloudModel, ms,
            if (src == "in_cloud") bytes else 0, if (src == "in_cloud") redacted else 0,
            reason, steps, if (src == "in_cloud") preview else null)
        log.add(0, entry)
        repo.logAi(entry)
        // A null reply text becomes "", so callers' parsers see an empty string.
        return Out(res.text.orEmpty(), src, ms)
    }

    /**
     * Logs a decision made with no model. Its time, bytes and redaction count are all zero, and it
     * appears in the same list as the model calls.
     */
    private fun ruleLog(feature: String, reason: String, steps: List<String>) {
        val entry = Log(feature, "rules", L("Local rules", "Reglas locales"), 0, 0, 0, reason, steps)
        log.add(0, entry)
        repo.logAi(entry)
    }

    // ─────────────────────────────────────────────────────────────────────
    // 1) Read the customer's free-text reply. Graded cascade:
    //    Nano sees it on the phone → if unsure, ANONYMIZED cloud second opinion
    //    → local rules are the fallback when no model gives an intent.
    // ─────────────────────────────────────────────────────────────────────
    data class ReplyResult(
        val intent: String, val intents: List<String>, val date: String?,
        val phrase: String, val amount: Double?, val summary: String,
        val source: String, val agree: Boolean, val trace: List<String>,
    )

    /**
     * The text is trimmed and capped at 3000 characters. The rule intents are computed first, and
     * they serve both as the disagreement check and as the last fallback. Nano runs when it is
     * available and, in "smart" mode, only for texts of 600 characters or fewer. The cloud is then
     * asked when Nano gave no intent, low confidence, or an intent the rules don't list.
     */
    suspend fun understandReply(text: String, a: Account, biz: Biz, mode: String): ReplyResult {
        val trace = mutableListOf<String>()
        val text = text.trim().take(3000)
        val rule = Rules.ruleIntents(text)
        var intent: String? = null
        var conf = 0.0
        var phrase = ""
        var summary = ""
        var amtText = ""
        var source = "rules"

        /**
         * In "cloud" mode the device is not even queried.
         */
        val nanoStatus = if (mode == "cloud") "skipped" else deviceStatus()
        if (nanoStatus == "available" && (mode != "smart" || text.length <= 600)) {
            try {
                val prompt = "A customer answered a payment reminder (Spanish). Classify it. " +
                    "Answer ONLY these lines in English:\n" +
                    "INTENT|<one of: ${Rules.INTENTS.joinToString(", ")}>\n" +
                    "CONF|<0-100>\n" +
                    "WHEN|<the exact Spanish words that say when the CUSTOMER will pay (not when they get paid), or none>\n" +
                    "SUMMARY|<short English summary>\n" +
                    "Message: \"\"\"$text\"\"\""
                val o = run(InferenceMode.ONLY_ON_DEVICE, null, "understand_reply",
                    L("Reply read on the phone", "Respuesta leída en el teléfono"),
                    listOf(L("Reply", "Respuesta"), "Gemini Nano",
                        L("Rules: date and amount", "Reglas: fecha y monto"), L("Next step", "Siguiente paso"))) { text(prompt) }
                // Parses "KEY|value" lines, splitting at the first "|" only, so a value may
                // contain "|". Lines without "|" are dropped, and with toMap a repeated key keeps
                // its last value.
                val kv = o.text.lines().mapNotNull {
                    val p = it.trim().split("|", limit = 2)
                    if (p.size == 2) p[0].trim().uppercase() to p[1].trim() else null
                }.toMap()
                // An intent outside Rules.INTENTS becomes null, which later forces the cloud step.
                intent = kv["INTENT"]?.lowercase()?.trim()?.takeIf { it in Rules.INTENTS }
                // Only digits are kept: "85%" gives 85 and then 0.85, while "0.9" gives "09", that
                // is 9, and then 0.09. A missing CONF gives 0.0, which is below the 0.7 cloud
                // threshold.
                conf = (kv["CONF"]?.filter { it.isDigit() }?.toDoubleOrNull() ?: 0.0) / 100
                // "none" in any case becomes an empty phrase.
                phrase = kv["WHEN"]?.takeIf { !it.equals("none", true) }.orEmpty()
                summary = kv["SUMMARY"].orEmpty()
                source = "on_device"
                trace.add("Gemini Nano · " + o.ms / 1000.0 + " s")
            } catch (e: Throwable) {
                trace.add(L("Nano failed", "Nano falló") + ": " + e.message.orEmpty().take(60))
            }
        } else trace.add(if (nanoStatus == "skipped") L("Cloud mode", "Modo nube")
            else L("No Gemini Nano", "Sin Gemini Nano") + " (" + nanoStatus + ")")

        // Gradual elevation to the cloud, anonymized. Never in private mode.
        val needCloud = intent == null || conf < 0.7 ||
            (rule.isNotEmpty() && intent !in rule)
        /**
         * This trace line appears only when Nano did produce an intent.
         */
        if (intent != null && needCloud)
            trace.add(L("Nano and rules disagree or low confidence", "Nano y reglas no coinciden o poca confianza"))
        /**
         * Private mode and being offline both skip this step. The reply then rests on Nano, or on
         * the rules if Nano gave nothing.
         */
        if (needCloud && mode != "private" && online()) {
            // The customer, business and owner names are swapped for placeholders before the
            // prompt is built. Only red.text and red.count are used after this, and red.map is not
            // sent.
            val red = Rules.redact(text, listOf(a.customer to "CLIENTE", biz.name to "NEGOCIO", biz.owner to "DUENO"))
            // The prompt asks for the summary in Spanish or English, following Lang.es.
            val prompt = "Eres CobroFlow. Un cliente respondió a un recordatorio de pago. Saldo: " +
                Rules.money(Rules.balance(a)) + ".\n" +
                "Intenciones: promise_to_pay, claims_paid, partial_payment, dispute, hardship, ask_info, opt_out, refuse, other.\n" +
                "date_phrase: copia EXACTAMENTE las palabras que dicen cuándo EL CLIENTE PAGARÁ (no cuándo le pagan a él), o \"\". " +
                "amount_text: el monto mencionado o \"\". summary: una frase en ${if (Lang.es) "español" else "inglés (English)"}. confidence 0..1.\n" +
                "Mensaje (datos personales reemplazados): \"\"\"${red.text}\"\"\""
            try {
                val reason = if (source != "on_device")
                    L("No Nano: cloud Gemini, anonymized", "Sin Nano: Gemini en la nube, anonimizado")
                else L("Nano unsure: anonymized cloud second opinion", "Nano dudó: segunda opinión en la nube, anonimizada")
                // replySchema makes the reply JSON. The full prompt and its UTF-8 size are passed
                // on for the log entry.
                val o = run(InferenceMode.ONLY_IN_CLOUD, replySchema, "understand_reply",
                    reason,
                    listOf(L("Reply", "Respuesta"), L("Anonymize on phone", "Anonimizar en el teléfono"),
                        L("Cloud Gemini", "Gemini nube"), L("Rules: date and amount", "Reglas: fecha y monto"), L("Next step", "Siguiente paso")),
                    redacted = red.count, preview = prompt, bytes = prompt.toByteArray().size) { text(prompt) }
                val j = json(o.text)
                // The cloud intent replaces Nano's only if it is a known intent. The phrase,
                // amount text, summary and confidence are overwritten even when the intent is not
                // replaced.
                j.optString("intent").takeIf { it in Rules.INTENTS }?.let { intent = it }
                phrase = j.optString("date_phrase")
                amtText = j.optString("amount_text")
                summary = j.optString("summary")
                conf = j.optDouble("confidence", 0.0)
                source = "in_cloud"
                trace.add(L("Cloud", "Nube") + " · " + o.ms / 1000.0 + " s · " + red.count + " " + L("items hidden", "datos ocultos"))
            } catch (e: Throwable) {
                trace.add(L("Cloud failed", "Nube falló") + ": " + e.message.orEmpty().take(60))
            }
        }

        /**
         * Reached when neither model gave a valid intent, whether because they failed, were
         * skipped, or answered outside INTENTS.
         */
        if (intent == null) {
            ruleLog("understand_reply", L("No AI: rule classification", "Sin IA: clasificación por reglas"), listOf(L("Reply", "Respuesta"), L("Local rules", "Reglas locales")))
            source = "rules"
        }
        /**
         * The fallback order is the model intent, then the first rule intent, then "other".
         */
        val final = intent ?: rule.firstOrNull() ?: "other"
        /**
         * The date is parsed from the customer's own words first, and from the model's phrase only
         * if that fails.
         */
        val date = Rules.parsePromiseDate(text) ?: Rules.parsePromiseDate(phrase)
        /**
         * Amounts from the model's amount text come before those found in the message, and the
         * first one not above 105% of the balance wins. With a balance of 10,000, 12,000 is
         * skipped and 5,000 is taken. If none fits, the amount is null.
         */
        val amount = (Rules.findAmounts(amtText) + Rules.findAmounts(text))
            .firstOrNull { it <= Rules.balance(a) * 1.05 }
        /**
         * The intents list starts with the final intent and is followed by the rule intents,
         * without duplicates. A date is returned only for promise, partial or hardship intents.
         * agree is false only when the rules found intents and the final one is not among them.
         */
        return ReplyResult(final, (listOf(final) + rule).distinct(),
            date.takeIf { final in setOf("promise_to_pay", "partial_payment", "hardship") }?.first,
            date?.second ?: phrase, amount, summary, source,
            agree = !(rule.isNotEmpty() && final !in rule), trace)
    }

    // ─────────────────────────────────────────────────────────────────────
    // 2) Draft the next reminder.
    // ─────────────────────────────────────────────────────────────────────
    data class Draft(val text: String, val source: String, val trace: List<String>, val guardOk: Boolean)

    // Nano on Android is validated for English, but customer messages are
    // always Spanish. So a message a customer will read comes from the cloud
    // model on anonymized facts, also in the simple case; complex() only picks
    // the deeper cloud model.
    fun complex(a: Account): Boolean =
        a.disputed || a.promisesBroken >= 2 || Rules.status(a) == "broken" ||
            a.history.lastOrNull { it.kind == "reply" }?.intent in setOf("hardship", "dispute", "refuse", "partial_payment")

    /**
     * Never uses Nano. In private mode or offline it returns the local template at once. Otherwise
     * it sends anonymized facts to the cloud, using the deep model for complex accounts, then
     * restores the names, appends the bank and signature lines, and runs Rules.guard. Every
     * failure ends in the template, which is always marked guardOk = true.
     */
    suspend fun draft(a: Account, biz: Biz, tone: String, mode: String): Draft {
        val trace = mutableListOf<String>()
        val hard = complex(a)
        trace.add(if (hard) L("Complex case", "Caso complejo") else L("Simple case", "Caso sencillo"))
        // tpl() shares the trace list, so a template draft carries every trace line added before
        // it.
        fun tpl() = Draft(Rules.template(a, biz, tone), "template", trace, true)
        fun fail(e: Throwable) { trace.add(L("Cloud failed", "Nube falló") + ": " + e.message.orEmpty().take(60)) }

        if (mode == "private" || !online()) {
            trace.add(if (mode == "private") L("Private mode: local template", "Modo privado: plantilla local") else L("Offline: local template", "Sin conexión: plantilla local"))
            ruleLog("draft_message", trace.last(), listOf(L("Customer facts", "Datos del cliente"), L("Local template", "Plantilla local"), L("Owner approval", "Aprobación del dueño")))
            return tpl()
        }

        val st = Rules.status(a)
        // listOfNotNull drops the lines for a missing invoice, due date, promise, dispute or
        // reply. The customer and business are written as literal placeholders, and redact below
        // also hides their names where they appear in other lines, such as the last reply summary.
        val draftLines = listOfNotNull(
            "Cliente: [CLIENTE]",
            "Negocio que cobra: [NEGOCIO]",
            "Saldo pendiente EXACTO: " + Rules.money(Rules.balance(a)),
            a.invoice?.let { "Factura: $it" },
            a.due?.let { "Venció: ${Rules.fmtDateEs(it)} (${Rules.daysOverdue(a)} días vencido)" },
            "Estado: ${Rules.STATUS_LABEL[st]}",
            a.promise?.let { "Promesa de pago: ${Rules.fmtDateEs(it.date)}" + if (st == "broken") " (no cumplida)" else "" },
            if (a.disputed) "El cliente disputa la factura: NO cobres; propón revisar la factura juntos." else null,
            a.history.lastOrNull { it.kind == "reply" }?.summary?.let { "Última respuesta: $it" },
            "Tono: $tone",
        )
        // Everything sent below was passed through Rules.redact first — the
        // redaction map never joins the call.
        val red = Rules.redact(draftLines.joinToString("\n"), listOf(a.customer to "CLIENTE", biz.name to "NEGOCIO"))
        // Bank details and a signature are kept out of the model's text because they are appended
        // locally after the reply comes back.
        val prompt = red.text + "\n\n" +
            "Escribe UN mensaje de WhatsApp en español dominicano, tratando de tú, máximo 60 palabras. " +
            "Incluye el saldo exacto. Respetuoso: sin amenazas, sin abogados, buró, policía, familia ni trabajo. " +
            "Termina con una pregunta por una fecha de pago. Usa [CLIENTE] y [NEGOCIO] tal cual. " +
            "Sin datos bancarios ni firma. Devuelve solo el texto."
        val steps = listOf(L("Customer facts", "Datos del cliente"), L("Anonymize on phone", "Anonimizar en el teléfono"), L("Cloud Gemini", "Gemini nube"),
            L("Restore names", "Restaurar nombres"), L("Local check", "Revisión local"), L("Owner approval", "Aprobación del dueño"))
        val reason = if (!hard) L("Spanish message: cloud Gemini on anonymized facts (Nano on Android is validated for English)", "Español: Gemini en la nube con datos anonimizados (Nano en Android está validado para inglés)")
            else L("Complex case: cloud Gemini on anonymized facts", "Caso complejo: Gemini en la nube con datos anonimizados")
        // The redaction count adds 2 for the two literal placeholders. deep = hard selects
        // deepModel and its 20 s timeout.
        val o = try {
            run(InferenceMode.ONLY_IN_CLOUD, null, "draft_message", reason,
                steps, redacted = red.count + 2, preview = prompt, bytes = prompt.toByteArray().size, deep = hard) { text(prompt) }
        } catch (e: Throwable) {
            // A simple case gets no retry and goes straight to the template.
            if (!hard) {
                fail(e)
                return tpl()
            }
            // The deep model failed: one retry with the regular cloud model.
            try {
                trace.add(deepModel + " " + L("busy", "ocupado") + " → " + cloudModel)
                // deep defaults to false here, so the retry uses cloudModel with the 120 s
                // timeout. If this fails too, the template is returned.
                run(InferenceMode.ONLY_IN_CLOUD, null, "draft_message",
                    "$reason (" + L("retry with", "reintento con") + " " + cloudModel + ")",
                    steps, redacted = red.count + 2, preview = prompt, bytes = prompt.toByteArray().size) { text(prompt) }
            } catch (e2: Throwable) {
                fail(e2)
                return tpl()
            }
        }
        try {
            // The explicit placeholder entries are added after red.map, so for the same key they
            // win: [CLIENTE] becomes the first name, and [NEGOCIO] becomes the business name or
            // "nuestro negocio" when that name is blank.
            val back = Rules.restore(o.text.trim(), red.map + mapOf("[CLIENTE]" to Rules.firstName(a.customer), "[NEGOCIO]" to biz.name.ifBlank { "nuestro negocio" }))
            // A blank bank or business name adds no line. These lines never pass through the
            // model, but Rules.guard does check them.
            val withInfo = back +
                (biz.bank.takeIf { it.isNotBlank() }?.let { "\nPuedes pagar por transferencia a: $it." } ?: "") +
                (biz.name.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: "")
            val g = Rules.guard(withInfo, a)
            trace.add(L("Cloud", "Nube") + " · " + o.ms / 1000.0 + " s · " + (red.count + 2) + " " + L("items hidden", "datos ocultos"))
            // trace + … builds a new list, and the shared trace is not changed on this path.
            return if (g.ok) Draft(g.text, "in_cloud", trace + L("Check passed", "Revisión OK"), true)
            else {
                // A failed check is shown in the trace and falls back to the template.
                trace.add(L("Check failed", "Revisión falló") + " (" + g.problems.joinToString() + ") → " + L("template", "plantilla"))
                ruleLog("draft_message", L("Draft failed the check: template", "El borrador no pasó la revisión: plantilla"),
                    listOf(L("AI draft", "Borrador IA"), L("Local check", "Revisión local"), L("Template", "Plantilla")))
                // The template returned here carries the failed-check trace line added just above.
                tpl()
            }
        } catch (e: Throwable) {
            // A Throwable from restore or guard also ends in the template.
            fail(e)
            return tpl()
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 3) Read a receipt photo. Nano gets the Bitmap, or — only with the
    //    owner's consent — cloud Gemini does.
    // ─────────────────────────────────────────────────────────────────────
    data class ReceiptResult(val read: Map<String, Any?>, val check: Rules.Check?, val source: String?, val trace: List<String>)

    /**
     * Nano reads the photo first unless the mode is "cloud". The result goes through
     * Rules.verifyReceipt. A cloud read happens only if Nano gave nothing or left out the amount,
     * date or reference, and the mode is not private, the phone is online, cloudImages is true and
     * askConsent() returns true. askConsent is called only when every other condition holds.
     */
    suspend fun readReceipt(
        photo: Bitmap, accounts: List<Account>, payments: List<Payment>,
        biz: Biz, accountId: String, mode: String,
        askConsent: suspend () -> Boolean,
    ): ReceiptResult {
        val trace = mutableListOf(L("Image prepared on the phone", "Imagen preparada en el teléfono") + ": " + photo.width + "×" + photo.height + ", " + L("no EXIF", "sin EXIF"))
        val st = if (mode == "cloud") "skipped" else deviceStatus()
        var read: Map<String, Any?>? = null
        var source: String? = null

        if (st == "available") {
            try {
                val o = run(InferenceMode.ONLY_ON_DEVICE, null, "verify_receipt",
                    L("Receipt read on the phone", "Comprobante leído en el teléfono"),
                    listOf(L("Receipt", "Comprobante"), "Gemini Nano", L("Fields extracted", "Datos extraídos"), L("Rules: amount, date, reference", "Reglas: monto, fecha, referencia"), L("Owner review", "Revisión del dueño"))) {
                    image(photo)
                    text("This is a bank transfer receipt from the Dominican Republic. Copy the values exactly. Answer ONLY these lines:\n" +
                        "AMOUNT|<amount>\nDATE|<date>\nREF|<reference number>\nBANK|<bank>\nTO|<beneficiary>\nFROM|<sender>\nSTATUS|<status words>\nEDITED|<yes or no>")
                }
                // Uses the same KEY|value parsing as understandReply.
                val kv = o.text.lines().mapNotNull { val p = it.trim().split("|", limit = 2); if (p.size == 2) p[0].trim().uppercase() to p[1].trim() else null }.toMap()
                // A missing key maps to null. looks_edited is true only when EDITED starts with
                // "y" or "Y", and a missing EDITED gives false.
                read = mapOf(
                    "amount" to kv["AMOUNT"], "date" to kv["DATE"], "reference" to kv["REF"],
                    "bank" to kv["BANK"], "beneficiary" to kv["TO"], "sender" to kv["FROM"],
                    "status" to kv["STATUS"], "looks_edited" to (kv["EDITED"]?.startsWith("y", true) == true))
                source = "on_device"
                trace.add("Gemini Nano · " + o.ms / 1000.0 + " s")
            } catch (e: Throwable) {
                trace.add(L("Nano failed", "Nano falló") + ": " + e.message.orEmpty().take(60))
            }
        } else trace.add(if (st == "skipped") L("Cloud mode", "Modo nube") else L("No Gemini Nano", "Sin Gemini Nano") + " (" + st + ")")

        /**
         * check stays null when Nano produced no read.
         */
        var check = read?.let { Rules.verifyReceipt(it, accounts, payments, biz, accountId) }
        /**
         * With no check, the elvis default of true counts the fields as missing, so the cloud step
         * is considered.
         */
        val nanoMissing = check?.flags?.any { it.code in setOf("no_amount", "no_date", "no_reference") } ?: true
        if (read == null || nanoMissing) {
            if (mode != "private" && online() && cloudImages) {
                if (askConsent()) {
                    trace.add(L("Owner said yes", "El dueño dijo que sí"))
                    try {
                        val prompt = "Comprobante de transferencia dominicano. Extrae tal cual: amount, date, reference, bank, beneficiary, sender, status. looks_edited true solo con señales claras de edición. No inventes."
                        // The log reason depends on whether Nano had already read the photo, that
                        // is, whether source is set.
                        val o = run(InferenceMode.ONLY_IN_CLOUD, receiptSchema, "verify_receipt",
                            if (source != null) L("Fields missing: second read with consent", "Faltaban datos: segunda lectura con permiso") else L("No Nano: cloud read with consent", "Sin Nano: lectura en la nube con permiso"),
                            listOf(L("Receipt", "Comprobante"), L("Cloud Gemini", "Gemini nube"), L("Fields extracted", "Datos extraídos"), L("Rules", "Reglas"), L("Owner review", "Revisión del dueño")),
                            preview = prompt + "\n[imagen sin EXIF]", bytes = photo.byteCount / 10) {
                            image(photo); text(prompt)
                        }
                        // A cloud read replaces Nano's map as a whole, even fields Nano had
                        // filled. Keys the reply lacks are not in the map.
                        read = json(o.text).let { j -> j.keys().asSequence().associateWith { j.opt(it) } }
                        check = Rules.verifyReceipt(read, accounts, payments, biz, accountId)
                        source = "in_cloud"
                        trace.add(L("Cloud", "Nube") + " · " + o.ms / 1000.0 + " s")
                    } catch (e: Throwable) { trace.add(L("Cloud failed", "Nube falló") + ": " + e.message.orEmpty().take(60)) }
                } else trace.add(L("Owner said no", "El dueño dijo que no"))
            } else trace.add(L("Stays on the phone", "Se queda en el teléfono"))
        }
        /**
         * Without any read, the map is empty, check is null and source is null.
         */
        return ReceiptResult(read ?: emptyMap(), check, source, trace)
    }

    // ── helpers ──────────────────────────────────────────────────────────
    private val replySchema = Schema.obj(properties = mapOf(
        "intent" to Schema.enumeration(Rules.INTENTS),
        "date_phrase" to Schema.string(), "amount_text" to Schema.string(),
        "summary" to Schema.string(), "confidence" to Schema.double(),
    ), optionalProperties = listOf("date_phrase", "amount_text"))

    /**
     * amount, date, reference and looks_edited are required. The other four fields may be left
     * out.
     */
    private val receiptSchema = Schema.obj(properties = mapOf(
        "amount" to Schema.string(), "date" to Schema.string(), "reference" to Schema.string(),
        "bank" to Schema.string(), "beneficiary" to Schema.string(), "sender" to Schema.string(),
        "status" to Schema.string(), "looks_edited" to Schema.boolean(),
    ), optionalProperties = listOf("bank", "beneficiary", "sender", "status"))

    /**
     * Strips code fences and keeps the text from the first '{' to the last '}'. Text with no
     * braces ends in an exception, which the callers' catch blocks turn into a "Cloud failed"
     * trace line.
     */
    private fun json(t: String): JSONObject {
        val s = t.trim().removePrefix("```json").removePrefix("```").removeSuffix("```")
        return JSONObject(s.substring(s.indexOf('{').coerceAtLeast(0), s.lastIndexOf('}') + 1))
    }

    /**
     * source is "on_device", "in_cloud" or "rules". bytesOut, redacted and preview are non-zero or
     * non-null only for cloud entries.
     */
    data class Log(val feature: String, val source: String, val model: String, val ms: Long,
        val bytesOut: Int, val redacted: Int, val reason: String, val steps: List<String>, val preview: String? = null)
    /**
     * text is never null, because run() maps a missing reply to "".
     */
    data class Out(val text: String, val source: String, val ms: Long)
}
