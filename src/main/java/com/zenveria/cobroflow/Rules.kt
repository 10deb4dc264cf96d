/*
 * Turns raw collection data into decisions and text. ISO date strings are parsed and formatted,
 * and money amounts are read out of free Spanish text. Each Account gets a derived status that
 * feeds the priority score, the dashboard metrics and the message templates. Dates travel as
 * yyyy-MM-dd strings, so many checks compare them as text instead of parsing them. A debtor's
 * reply can be searched for a promise date or intents, and it can be redacted and later restored;
 * a receipt map is checked against open accounts and earlier payments, and the label maps are
 * getters, so Lang.es is read on every access.
 */
package com.zenveria.cobroflow

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Devuelve el texto en español si el idioma actual es español; si no, el texto en inglés.
internal fun L(en: String, es: String): String = if (Lang.es) es else en

/**
 * Reglas de cobro: fechas, dinero, prioridad, anonimizado y validación de recibos.
 * Devuelve texto ES/EN según Lang.
 */
object Rules {

    // ---- plantilla y contexto de negocio ----
    const val OPT_OUT = "Si prefieres no recibir estos recordatorios, responde NO."

    // ---- tiempo ----
    fun today(): String = LocalDate.now().toString()
    /**
     * Returns null for a null or unparseable string instead of throwing; callers that add !!
     * require a valid ISO date.
     */
    private fun parseDate(s: String?) = s?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * Signed whole days from a to b: from the 1st to the 4th of a month is 3, and swapping the
     * arguments gives -3. Either date failing to parse throws through !!.
     */
    fun days(a: String, b: String): Int = ChronoUnit.DAYS.between(parseDate(a)!!, parseDate(b)!!).toInt()

    /**
     * A negative n moves backwards; an unparseable s throws through !!.
     */
    fun addDays(s: String, n: Int): String = parseDate(s)!!.plusDays(n.toLong()).toString()

    /**
     * Indexed by monthValue - 1, so index 0 holds the first month.
     */
    val MONTHS = listOf("enero","febrero","marzo","abril","mayo","junio","julio","agosto","septiembre","octubre","noviembre","diciembre")
    private val MONTHS_EN = listOf("January","February","March","April","May","June","July","August","September","October","November","December")

    /**
     * Gives the day and month without the year, in Spanish or English by Lang.es; an absent or bad
     * date becomes an em dash.
     */
    fun fmtDate(s: String?): String {
        val d = parseDate(s) ?: return "—"
        return if (Lang.es) "${d.dayOfMonth} de ${MONTHS[d.monthValue - 1]}" else "${MONTHS_EN[d.monthValue - 1]} ${d.dayOfMonth}"
    }
    /**
     * Works like fmtDate but cuts the month to three letters, so day 5 of the third month gives "5
     * mar" or "Mar 5".
     */
    fun fmtShort(s: String?): String {
        val d = parseDate(s) ?: return "—"
        return if (Lang.es) "${d.dayOfMonth} ${MONTHS[d.monthValue - 1].take(3)}" else "${MONTHS_EN[d.monthValue - 1].take(3)} ${d.dayOfMonth}"
    }
    /**
     * Always Spanish, whatever Lang.es says, matching the Spanish-only texts built in template.
     */
    fun fmtDateEs(s: String?): String {
        val d = parseDate(s) ?: return "—"
        return "${d.dayOfMonth} de ${MONTHS[d.monthValue - 1]}"
    }

    // ---- texto y normalización ----
    fun strip(s: String?): String =
        Normalizer.normalize((s ?: "").lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    // ---- dinero ----
    fun money(n: Double): String = "RD$" + "%,d".format(n.roundToInt())
    /**
     * A million or more keeps one decimal and an M. From ten thousand the value rounds to
     * thousands with a K, so 12,600 gives RD$13K; anything smaller uses money. %.1f follows the
     * default locale for its decimal mark.
     */
    fun moneyShort(n: Double): String = when {
        n >= 1_000_000 -> "RD$" + "%.1f".format(n / 1_000_000) + "M"
        n >= 10_000 -> "RD$" + (n / 1_000).roundToInt() + "K"
        else -> money(n)
    }

    /**
     * Reads a human-written amount. Currency words are removed after accents and case are
     * stripped, mil or millon(es) sets a multiplier, and the remaining marks decide which of comma
     * and dot is decimal. Empty or non-numeric input gives null, and the result is rounded to
     * cents.
     */
    fun parseMoney(v: String?): Double? {
        // rd$ comes before rd in the alternation so the whole symbol is removed; pesos? also takes
        // the singular.
        var s = strip(v).replace(Regex("rd\\$|us\\$|dop|rd|\\$|pesos?"), "").trim()
        if (s.isEmpty()) return null
        var mult = 1.0
        // Only one scale word counts, and millones is tested first: '2 millones' becomes 2 with a
        // multiplier of 1e6.
        if (Regex("\\bmillon(es)?\\b").containsMatchIn(s)) { mult = 1e6; s = s.replace(Regex("\\bmillon(es)?\\b"), "") }
        else if (Regex("\\bmil\\b").containsMatchIn(s)) { mult = 1e3; s = s.replace(Regex("\\bmil\\b"), "") }
        // Spaces are removed only after the scale words are gone, because those words needed their
        // word boundaries.
        s = s.replace(Regex("\\s"), "")
        // After cleanup only an optional minus, digits, dots and commas may remain; any letter
        // left over gives null.
        if (!Regex("^-?[\\d.,]+$").matches(s)) return null
        val lc = s.lastIndexOf(',')
        val ld = s.lastIndexOf('.')
        // When both marks are present, the one that comes last is decimal: '1.234,50' and
        // '1,234.50' both become 1234.50.
        val n: String = when {
            lc >= 0 && ld >= 0 -> if (lc > ld) s.replace(".", "").replace(',', '.') else s.replace(",", "")
            // A comma followed by exactly three final digits is a thousands separator, so '5,000'
            // gives 5000. Otherwise a single comma is decimal ('12,5' gives 12.5), and several
            // commas are all separators.
            lc >= 0 -> if (Regex(",\\d{3}$").containsMatchIn(s)) s.replace(",", "")
                       else if (s.count { it == ',' } <= 1) s.replace(',', '.') else s.replace(",", "")
            // Several dots are separators. A single dot before three final digits is also a
            // separator, but only with no scale word and more than five characters: '1.500' stays
            // 1.5, '12.500' becomes 12500 and '2.500 mil' gives 2500.
            ld >= 0 -> if (s.count { it == '.' } > 1 || (Regex("\\.\\d{3}$").containsMatchIn(s) && mult == 1.0 && s.length > 5)) s.replace(".", "") else s
            else -> s
        }
        // Catches shapes that pass the character check but are not numbers, such as a lone dot.
        val v2 = n.toDoubleOrNull() ?: return null
        // Rounds to cents, so 1234.567 becomes 1234.57.
        return (v2 * mult * 100).roundToInt() / 100.0
    }

    /**
     * Scans the stripped text for amounts. It accepts grouped numbers like 1.500.000 or 1,500.50
     * and plain numbers with up to two decimals, each with an optional leading $ and an optional
     * trailing mil or millones.
     */
    fun findAmounts(text: String?): List<Double> {
        val s = strip(text)
        val out = mutableListOf<Double>()
        Regex("(?:rd\\$|\\$)?\\s?(\\d{1,3}(?:[.,]\\d{3})+(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)(\\s?(?:mil|millones?))?")
            .findAll(s).forEach { m ->
                val before = s.substring(maxOf(0, m.range.first - 3), m.range.first)
                // before holds up to three characters ahead of the match and after up to two
                // behind it, both clipped at the edges of the text.
                val after = s.substring(m.range.last + 1, minOf(s.length, m.range.last + 3))
                // A digit and slash just before, or a slash just after, marks a fraction or date
                // such as 15/03, so that number is skipped.
                if (Regex(".*\\d/$").matches(before) || after.startsWith("/")) return@forEach // fracción
                // Group 1 is the number and group 2 the optional scale word, so parseMoney applies
                // the multiplier.
                val v = parseMoney(m.groupValues[1] + m.groupValues[2])
                // Values under 100 are dropped unless a scale word or a $ came with them, which
                // keeps counts like '3 dias' out. A bare '50' is ignored, but 'RD$50' is kept.
                if (v != null && !(v < 100 && m.groupValues[2].isEmpty() && !m.value.contains('$'))) out.add(v)
            }
        return out
    }

    // ---- estado derivado ----
    fun balance(a: Account): Double = max(0.0, ((a.amount - a.paid) * 100).roundToInt() / 100.0)

    /**
     * The first check that hits decides the status. A zero balance beats a dispute, a dispute
     * beats any promise, and a promise beats a partial payment and the due date. Dates are
     * compared as ISO strings, which sort in date order.
     */
    fun status(a: Account, today: String = today()): String {
        if (balance(a) <= 0) return "paid"
        if (a.disputed) return "disputed"
        val p = a.promise
        // A promise dated today still counts as promised; it becomes broken the following day.
        if (p != null && p.date >= today) return "promised"
        if (p != null && p.date < today) return "broken"
        // Partial is checked before overdue, so a late account with some payment reports partial.
        if (a.paid > 0) return "partial"
        val due = a.due
        if (due != null && due < today) return "overdue"
        // The due date must be today or up to three days ahead; no due date and no other signal
        // gives current.
        if (due != null && days(today, due) <= 3) return "due_soon"
        return "current"
    }

    /**
     * Keys match the strings that status returns.
     */
    val STATUS_LABEL: Map<String, String> get() = if (Lang.es) mapOf(
        "paid" to "Pagado", "disputed" to "En disputa", "promised" to "Prometió pagar",
        "broken" to "Promesa vencida", "partial" to "Pago parcial", "overdue" to "Vencido",
        "due_soon" to "Vence pronto", "current" to "Al día")
    else mapOf(
        "paid" to "Paid", "disputed" to "Disputed", "promised" to "Promised to pay",
        "broken" to "Promise missed", "partial" to "Partly paid", "overdue" to "Overdue",
        "due_soon" to "Due soon", "current" to "Current")

    /**
     * Returns zero when there is no due date or it is today or later. Otherwise it counts whole
     * days past due: due on the 1st with today the 11th gives 10.
     */
    fun daysOverdue(a: Account, today: String = today()): Int {
        val due = a.due
        return if (due != null && due < today) days(due, today) else 0
    }

    // ---- cumplimiento ----
    var cooldownDays = 3
    /**
     * Hours on a 24-hour clock. Messages are allowed from quietEnd inclusive up to quietStart
     * exclusive, so the defaults allow 8:00 to 18:59.
     */
    var quietStart = 19
    var quietEnd = 8

    /**
     * Returns null when messaging is allowed, or else the first blocking key: opt_out, then
     * quiet_hours, then cooldown.
     */
    fun canMessage(a: Account, hour: Int, today: String = today()): String? {
        if (a.optOut) return "opt_out"
        // The window does not wrap past midnight and needs quietEnd below quietStart; with the
        // defaults, hour 19 and hour 7 both return quiet_hours.
        if (!(hour < quietStart && hour >= quietEnd)) return "quiet_hours"
        val lc = a.lastContact
        val p = a.promise
        // Cooldown blocks when the last contact was fewer than cooldownDays days ago. A promise
        // dated today or earlier lifts it; with the default 3, a contact two days ago and no
        // promise blocks.
        if (lc != null && days(lc, today) < cooldownDays && (p == null || p.date > today)) return "cooldown"
        return null
    }

    // ---- motor de prioridad ----
    data class Priority(val score: Int, val action: String, val reasons: List<String>, val status: String)

    /**
     * Text for the reason keys that priority adds.
     */
    val REASON: Map<String, String> get() = if (Lang.es) mapOf(
        "very_late" to "Más de 60 días vencido", "late" to "Atrasado",
        "promise_missed" to "No cumplió la promesa", "broke_before" to "Ya incumplió antes",
        "promise_today" to "Prometió pagar hoy", "no_answer" to "No responde",
        "paying_in_parts" to "Está abonando", "due_soon" to "Vence pronto",
        "big_balance" to "Saldo grande", "disputed" to "Disputa: aclarar primero",
        "promise_open" to "Promesa vigente", "opt_out" to "Pidió no recibir mensajes: llamar",
        "contacted_recently" to "Contactado hace poco")
    else mapOf(
        "very_late" to "Over 60 days late", "late" to "Late", "promise_missed" to "Missed a promise",
        "broke_before" to "Broke promises before", "promise_today" to "Promised to pay today",
        "no_answer" to "Not answering", "paying_in_parts" to "Paying in parts",
        "due_soon" to "Due soon", "big_balance" to "Large balance",
        "disputed" to "Dispute: clear it up first", "promise_open" to "Open promise",
        "opt_out" to "Asked for no messages: call", "contacted_recently" to "Contacted recently")

    /**
     * Covers every action that priority can return.
     */
    val ACTION: Map<String, String> get() = if (Lang.es) mapOf(
        "remind" to "Enviar recordatorio", "friendly" to "Recordatorio amable", "resolve" to "Aclarar disputa",
        "wait" to "Esperar", "call" to "Llamar", "none" to "Nada hoy")
    else mapOf(
        "remind" to "Send reminder", "friendly" to "Friendly reminder", "resolve" to "Resolve dispute",
        "wait" to "Wait", "call" to "Call", "none" to "Nothing today")

    /**
     * Builds a score from balance size and lateness plus fixed bonuses, then picks an action from
     * the status and scales the score. The balance term uses a square root, so half the largest
     * balance still adds 35 × √0.5 ≈ 24.7 points. Reasons are kept in the order they are added,
     * but the keys that matter most are inserted at the front.
     */
    fun priority(a: Account, maxBalance: Double, hour: Int = 10, today: String = today()): Priority {
        val st = status(a, today)
        val bal = balance(a)
        if (st == "paid") return Priority(0, "none", listOf("paid"), st)
        val reasons = mutableListOf<String>()
        var score = 0.0
        // Taking the max with 1.0 avoids dividing by zero; maxBalance is expected to be the
        // largest open balance, which is what todayList passes.
        score += 35 * sqrt(bal / max(maxBalance, 1.0))
        val od = daysOverdue(a, today)
        // Lateness adds up to 30 points, rising evenly and capped at 90 days: 45 days adds 15, and
        // 120 days adds 30.
        if (od > 0) { score += (min(od, 90) * 30.0) / 90; reasons += if (od > 60) "very_late" else "late" }
        if (st == "broken") { score += 15; reasons += "promise_missed" }
        // Each past broken promise adds 7, counted at most twice, so this term adds 14 at most.
        if (a.promisesBroken > 0) { score += min(a.promisesBroken, 2) * 7; reasons += "broke_before" }
        // A promised status needs the promise date to be today or later, so this bonus lands
        // exactly on the promised day.
        if (a.promise?.date == today) { score += 18; reasons += "promise_today" }
        // Needs at least two contacts and no history entry of kind reply.
        if (a.contacts >= 2 && a.history.none { it.kind == "reply" }) { score += 10; reasons += "no_answer" }
        if (st == "partial") { score += 4; reasons += "paying_in_parts" }
        // due_soon lifts the score to a floor of 12 instead of adding to it.
        if (st == "due_soon") { score = max(score, 12.0); reasons += "due_soon" }
        // Judged on balance alone, at 60% of the largest, and put at the front of the reasons.
        if (bal >= maxBalance * 0.6) reasons.add(0, "big_balance")
        // Disputes get at least 30 points and resolve. Open promises keep 35% and wait, and
        // current accounts keep 20% with no action. Overdue, broken and partial all mean remind.
        var action = "none"
        when (st) {
            "disputed" -> { action = "resolve"; reasons.add(0, "disputed"); score = max(score * 0.8, 30.0) }
            "promised" -> { action = "wait"; reasons.add(0, "promise_open"); score *= 0.35 }
            "due_soon" -> action = "friendly"
            "current" -> score *= 0.2
            else -> action = "remind"
        }
        // Opt-out replaces any action, even wait or none, with call, because canMessage blocks
        // messages for opted-out accounts.
        if (a.optOut) { action = "call"; reasons.add(0, "opt_out") }
        // Only remind is downgraded, to wait at half the score. canMessage reports opt_out and
        // quiet_hours first, so cooldown shows up only outside quiet hours.
        if (action == "remind" && canMessage(a, hour, today) == "cooldown") {
            action = "wait"; score *= 0.5; reasons.add(0, "contacted_recently")
        }
        // distinct keeps the first occurrence of each key, so the keys inserted at the front stay
        // first.
        val uniq = reasons.distinct()
        // Rounded and capped at 100; no term is negative, so the score never drops below 0.
        return Priority(min(100, score.roundToInt()), action, uniq, st)
    }

    /**
     * Ranks the open accounts that need an outgoing action; wait and none are filtered out. The
     * largest open balance scales every score, falling back to 1.0 when nothing is open. Equal
     * scores go to the larger balance first.
     */
    fun todayList(accounts: List<Account>, hour: Int = 10, today: String = today()): List<Pair<Account, Priority>> {
        val active = accounts.filter { balance(it) > 0 }
        val maxBal = active.maxOfOrNull { balance(it) } ?: 1.0
        return active.map { it to priority(it, maxBal, hour, today) }
            .filter { it.second.action in setOf("remind", "friendly", "resolve", "call") }
            .sortedWith(compareByDescending<Pair<Account, Priority>> { it.second.score }.thenByDescending { balance(it.first) })
    }

    // ---- métricas del panel ----
    data class Metrics(
        val outstanding: Double, val overdue: Double, val recovered: Double,
        val promised: Double, val attention: Int, val weeks: List<Double>
    )

    /**
     * Totals are taken over open accounts and confirmed payments, as of the given today.
     */
    fun metrics(accounts: List<Account>, payments: List<Payment>, today: String = today()): Metrics {
        val open = accounts.filter { balance(it) > 0 }
        /**
         * The first seven characters are the yyyy-MM prefix, matched against payment dates for
         * this month's recovered total.
         */
        val thisMonth = today.take(7)
        val confirmed = payments.filter { it.confirmed }
        /**
         * Six weekly buckets, oldest first. i = 5 covers 41 to 35 days ago, and i = 0 covers the
         * last seven days including today. Bounds are inclusive ISO string comparisons.
         */
        val weeks = (5 downTo 0).map { i ->
            val start = addDays(today, -7 * i - 6)
            val end = addDays(today, -7 * i)
            confirmed.filter { it.date in start..end }.sumOf { it.amount }
        }
        /**
         * overdue needs one of the four statuses and a due date before today, so a partial payment
         * not yet due is left out. attention reuses todayList at hour 10, so it does not depend on
         * the clock.
         */
        return Metrics(
            outstanding = open.sumOf { balance(it) },
            overdue = open.filter { status(it, today) in setOf("overdue", "broken", "partial", "disputed") && (it.due?.let { d -> d < today } ?: false) }.sumOf { balance(it) },
            recovered = confirmed.filter { it.date.startsWith(thisMonth) }.sumOf { it.amount },
            promised = open.filter { status(it, today) == "promised" }.sumOf { balance(it) },
            attention = todayList(accounts, 10, today).size,
            weeks = weeks
        )
    }

    // ---- promesa de pago a fecha (español) ----
    private val WD = mapOf(
        "lunes" to DayOfWeek.MONDAY, "martes" to DayOfWeek.TUESDAY, "miercoles" to DayOfWeek.WEDNESDAY,
        "jueves" to DayOfWeek.THURSDAY, "viernes" to DayOfWeek.FRIDAY, "sabado" to DayOfWeek.SATURDAY,
        "domingo" to DayOfWeek.SUNDAY)
    /**
     * Keys are the first three letters of a stripped month name; set is accepted alongside sep.
     */
    private val MK = mapOf("ene" to 1, "feb" to 2, "mar" to 3, "abr" to 4, "may" to 5, "jun" to 6,
        "jul" to 7, "ago" to 8, "sep" to 9, "set" to 9, "oct" to 10, "nov" to 11, "dic" to 12)

    /**
     * Finds a date expression in a Spanish reply and returns the ISO date with the phrase that
     * produced it, or null. Rules run in a fixed order and the first hit returns. A relative count
     * therefore beats a calendar date, which beats a weekday, hoy, month end and quincena.
     */
    fun parsePromiseDate(text: String?, today: String = today()): Pair<String, String>? {
        val s = strip(text)
        // today must be an ISO date, or !! throws.
        val base = parseDate(today)!!
        // Un día de la semana explícito tiene prioridad sobre "mañana"
        val weekday = Regex("\\b(?:el|este|para el|proximo|el proximo)\\s+(lunes|martes|miercoles|jueves|viernes|sabado|domingo)\\b").find(s)
        // Tested before plain manana, whose pattern would also match inside this phrase.
        if (Regex("\\bpasado\\s+manana\\b").containsMatchIn(s)) return base.plusDays(2).toString() to "pasado mañana"
        // Plain manana gives way when a weekday follows el, este or proximo, so 'mañana no, el
        // viernes' returns the next Friday.
        if (Regex("\\bmanana\\b").containsMatchIn(s) && weekday == null) return base.plusDays(1).toString() to "mañana"
        // The count may be digits or the words one to five, and weeks multiply by 7: 'en dos
        // semanas' is 14 days ahead.
        Regex("\\ben\\s+(\\d{1,2}|un|una|dos|tres|cuatro|cinco)\\s+(dias?|semanas?)\\b").find(s)?.let {
            val map = mapOf("un" to 1, "una" to 1, "dos" to 2, "tres" to 3, "cuatro" to 4, "cinco" to 5)
            // Anything not in the map is a one- or two-digit string, so toInt cannot fail.
            val n = map[it.groupValues[1]] ?: it.groupValues[1].toInt()
            val mult = if (it.groupValues[2].startsWith("semana")) 7 else 1
            return base.plusDays((n * mult).toLong()).toString() to it.value
        }
        // Handles forms like '15 de marzo'. The month word is cut to three letters for MK, and
        // unknown words fall through to the later rules.
        Regex("\\b(\\d{1,2})\\s+de\\s+([a-z]+)\\b").find(s)?.let {
            val m = MK[it.groupValues[2].take(3)]
            if (m != null) {
                // An impossible day, such as the 31st of a 30-day month, gives null and the rule
                // is skipped.
                var d = runCatching { LocalDate.of(base.year, m, it.groupValues[1].toInt()) }.getOrNull()
                if (d != null) {
                    // A date already past this year rolls to next year; a date equal to today
                    // stays.
                    if (d < base) d = d.plusYears(1)
                    return d.toString() to it.value
                }
            }
        }
        // TemporalAdjusters.next always moves forward, so naming today's weekday gives the date a
        // week ahead.
        Regex("\\b(?:el\\s+)?(?:proximo\\s+)?(lunes|martes|miercoles|jueves|viernes|sabado|domingo)\\b").find(s)?.let {
            return base.with(TemporalAdjusters.next(WD[it.groupValues[1]]!!)).toString() to it.value.trim()
        }
        // Returns the given today string unchanged.
        if (Regex("\\bhoy\\b").containsMatchIn(s)) return today to "hoy"
        // Matches 'fin de mes', 'final del mes' and similar, and gives the last day of the current
        // month.
        if (Regex("\\bfin(?:al)?\\s+de(?:l)?\\s+mes\\b").containsMatchIn(s)) return base.with(TemporalAdjusters.lastDayOfMonth()).toString() to "fin de mes"
        if (Regex("\\bquincena\\b").containsMatchIn(s)) {
            // Before the 15th the quincena is the 15th; from the 15th on it is the last day of the
            // month.
            val q = if (base.dayOfMonth < 15) base.withDayOfMonth(15) else base.with(TemporalAdjusters.lastDayOfMonth())
            return q.toString() to "la quincena"
        }
        return null
    }

    // ---- anonimizador ----
    private val STOP = setOf("srl", "sas", "sa", "del", "los", "las", "de", "la", "el", "trading", "supplies",
        "construccion", "electronics", "ferreteria", "materiales", "comercial", "distribuidora", "grupo",
        "inversiones", "servicios", "repuestos", "talleres", "eventos", "plaza", "hotel", "colmado")

    /**
     * map goes from tag to original value; count includes repeats that reused a tag.
     */
    data class Redacted(val text: String, val map: Map<String, String>, val count: Int)

    /**
     * Replaces personal data with bracketed tags in a fixed order: e-mails, then the cédula
     * pattern, phones, long digit runs and finally each given name with its token. The earlier
     * passes remove their digits before the broader digit-run rule can claim them.
     */
    fun redact(text: String, names: List<Pair<String?, String>>): Redacted {
        var out = text
        val map = linkedMapOf<String, String>()
        var count = 0
        fun put(value: String, token: String): String {
            // An identical value reuses its existing tag, so repeated mentions share one tag.
            map.entries.firstOrNull { it.value == value }?.let { return it.key }
            // Tags are numbered per token by prefix: the first is [TEL], then [TEL_2], then
            // [TEL_3].
            val n = map.keys.count { it.startsWith("[$token") }
            val tag = if (n == 0) "[$token]" else "[${token}_${n + 1}]"
            map[tag] = value
            return tag
        }
        fun sub(re: Regex, token: String) {
            // count rises on every match, even when put returns an existing tag.
            out = re.replace(out) { m -> count++; put(m.value, token) }
        }
        sub(Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+"), "EMAIL")
        sub(Regex("\\b\\d{3}-?\\d{7}-?\\d\\b"), "CEDULA")
        sub(Regex("(?:\\+?1[\\s-]?)?\\(?(?:809|829|849)\\)?[\\s-]?\\d{3}[\\s-]?\\d{4}\\b"), "TEL")
        // Runs of 9 to 20 digits still left after the earlier passes become CUENTA.
        sub(Regex("\\b\\d{9,20}\\b"), "CUENTA")
        for ((name, token) in names) {
            val n = name?.trim() ?: continue
            // Null names, and names shorter than two characters after trimming, are skipped.
            if (n.length < 2) continue
            // Words of three letters or more that are not in STOP are also redacted alone, so a
            // surname on its own is caught while words like srl or grupo are not.
            val parts = n.split(Regex("\\s+")).filter { it.length > 2 && strip(it) !in STOP }
            // Longest variants go first, so the full name is replaced before its parts can break
            // it up.
            val variants = (listOf(n) + parts).distinct().sortedByDescending { it.length }
            for (v in variants) {
                // Lookarounds on letters act as word boundaries that also respect accented
                // letters; case is ignored.
                val re = Regex("(?<![\\p{L}])${Regex.escape(v)}(?![\\p{L}])", RegexOption.IGNORE_CASE)
                // A full-name hit stores the name as given, so different casings share one tag; a
                // part stores the text as it appeared.
                out = re.replace(out) { m -> count++; put(if (v == n) n else m.value, token) }
            }
        }
        return Redacted(out, map, count)
    }

    /**
     * Undoes redact: every occurrence of each tag is replaced by its stored original, longest tags
     * first.
     */
    fun restore(text: String, map: Map<String, String>): String {
        var out = text
        for ((k, v) in map.entries.sortedByDescending { it.key.length }) out = out.replace(k, v)
        return out
    }

    // ---- etiquetas de historial e intenciones ----
    val HIST: Map<String, String> get() = mapOf(
        "import" to L("Imported", "Importada"), "message" to L("Reminder sent", "Recordatorio enviado"),
        "reply" to L("Reply", "Respuesta"), "payment" to L("Payment confirmed", "Pago confirmado"),
        "note" to L("Note", "Nota"))

    /**
     * The keys of INTENT_RULES plus other.
     */
    val INTENTS = listOf("promise_to_pay", "claims_paid", "partial_payment", "dispute", "hardship", "ask_info", "opt_out", "refuse", "other")
    val INTENT_LABEL: Map<String, String> get() = if (Lang.es) mapOf(
        "promise_to_pay" to "Promete pagar", "claims_paid" to "Dice que ya pagó",
        "partial_payment" to "Ofrece pago parcial", "dispute" to "Disputa la factura",
        "hardship" to "Dificultad para pagar", "ask_info" to "Pide información",
        "opt_out" to "Pide no recibir mensajes", "refuse" to "Se niega a pagar", "other" to "Otro")
    else mapOf(
        "promise_to_pay" to "Promises to pay", "claims_paid" to "Says they already paid",
        "partial_payment" to "Offers a partial payment", "dispute" to "Disputes the invoice",
        "hardship" to "Hard time paying", "ask_info" to "Asks for information",
        "opt_out" to "Asks for no messages", "refuse" to "Refuses to pay", "other" to "Other")

    // Clasificación por reglas.
    private val INTENT_RULES: List<Pair<String, Regex>> = listOf(
        "opt_out" to Regex("\\b(no me (escriban|escribas|manden|molesten)|dejen? de (escribir|mandar|molestar)|no quiero (recibir )?(mas )?mensajes)|^\\s*(no|stop)\\s*$"),
        "refuse" to Regex("\\b(no (voy|pienso) (a )?pagar|no les? debo nada)\\b"),
        "dispute" to Regex("\\b(no (te |les? )?debo|factura (esta |viene )?(mal|equivocada)|cobrando de mas|cobro de mas|no (lo |la |los )?recibi|nunca (me )?llego|devolvi|reclamo|error en (la )?factura)\\b"),
        "claims_paid" to Regex("\\b(ya (te |le |les )?(hice|mande|envie|deposite|transferi|pague|realice)|comprobante|transferencia (hecha|realizada|lista)|ya se (pago|deposito))\\b"),
        "partial_payment" to Regex("\\b(la mitad|una parte|un abono|abonar|abono|cuotas|poco a poco)\\b"),
        "promise_to_pay" to Regex("\\b(te (pago|transfiero|deposito|mando|envio|saldo)|voy a (pagar|transferir|depositar)|sin falta|cuenta con (eso|ello))\\b"),
        "hardship" to Regex("\\b(no tengo|estoy (corto|apretado)|situacion (dificil|complicada)|me (pagan|van a pagar)|esperando que me paguen|dame (un |unos )?(dias|plazo|chance)|mas tiempo)\\b"),
        "ask_info" to Regex("(cuanto (es|debo|te debo)|que factura|estado de cuenta|numero de cuenta|a que cuenta|\\?)")
    )

    /**
     * Returns every intent whose pattern matches the stripped text, in INTENT_RULES order, so one
     * reply can carry several intents. A reply of just no or stop counts as opt_out, and any
     * question mark adds ask_info; an empty list means no rule matched.
     */
    fun ruleIntents(text: String): List<String> {
        val s = strip(text)
        return INTENT_RULES.filter { it.second.containsMatchIn(s) }.map { it.first }
    }

    /**
     * Unknown keys, including other, fall to the generic step.
     */
    fun nextStep(intent: String): String = when (intent) {
        "promise_to_pay" -> L("Record the promise and follow up", "Registrar promesa y dar seguimiento")
        "claims_paid" -> L("Ask for the receipt and verify it (do not mark paid yet)", "Pedir y verificar el comprobante (no marcar pagado aún)")
        "partial_payment" -> L("Agree on installments and record the first", "Acordar abonos y registrar el primero")
        "dispute" -> L("Pause collection and review the invoice", "Pausar cobro y revisar la factura")
        "hardship" -> L("Offer a payment plan", "Ofrecer un plan de pagos")
        "ask_info" -> L("Send the invoice or statement", "Enviar factura o estado de cuenta")
        "opt_out" -> L("Stop sending messages", "Dejar de enviar mensajes")
        "refuse" -> L("Owner review: call or visit", "Revisión del dueño: llamar o visitar")
        else -> L("Read and decide", "Leer y decidir")
    }

    // ---- normalizador de fecha de celda ----
    fun cellDate(v: String?, today: String = today()): String? {
        // Stripping turns a T into t, and any time after a t, comma or space (like 't10:30' or ',
        // 10:30') is cut off first.
        val s = strip(v).trim().replace(Regex("[t,\\s]+\\d{1,2}:\\d{2}.*$"), "").trim()
        // Year-first dates with -, / or . separators; an impossible date returns null without
        // trying the other shapes.
        Regex("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})").find(s)?.let {
            return runCatching { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()).toString() }.getOrNull()
        }
        // Day first, then month, then an optional year: '5/3' takes the year from today, and a
        // two-digit year gets 2000 added.
        Regex("^(\\d{1,2})[-/.](\\d{1,2})(?:[-/.](\\d{2,4}))?$").find(s)?.let {
            var y = it.groupValues[3].takeIf { g -> g.isNotEmpty() }?.toInt() ?: today.take(4).toInt()
            if (y < 100) y += 2000
            return runCatching { LocalDate.of(y, it.groupValues[2].toInt(), it.groupValues[1].toInt()).toString() }.getOrNull()
        }
        // A day plus a month word, as in '5 de marzo' or '05-mar'. Only the first three letters
        // are looked up, and a two-digit year gets 2000 added.
        Regex("^(\\d{1,2})\\s*(?:de\\s+|-|/|\\s)?([a-z]{3})[a-z]*\\.?(?:\\s*(?:de\\s+|-|/|\\s)?(\\d{2,4}))?$").find(s)?.let {
            // An unknown month word leaves the let block, and the function returns null.
            val m = MK[it.groupValues[2]] ?: return@let
            var y = it.groupValues[3].takeIf { g -> g.isNotEmpty() }?.toInt() ?: today.take(4).toInt()
            if (y < 100) y += 2000
            return runCatching { LocalDate.of(y, m, it.groupValues[1].toInt()).toString() }.getOrNull()
        }
        return null
    }

    // ---- validación de recibos ----
    private fun tokens(s: String?): List<String> =
        strip(s).replace(Regex("[^a-z0-9\\s]"), " ").split(Regex("\\s+")).filter { it.length > 2 && it !in STOP }

    /**
     * Gives the share of the shorter token list found in the other name. Tokens are stripped,
     * punctuation becomes spaces, and short or STOP words are dropped. Two tokens checked against
     * three, with both shared, score 2/2 = 1.0; either side with no usable token gives null.
     */
    fun nameMatch(a: String?, b: String?): Double? {
        val ta = tokens(a); val tb = tokens(b).toSet()
        if (ta.isEmpty() || tb.isEmpty()) return null
        val hit = ta.count { it in tb }
        return hit.toDouble() / min(ta.size, tb.size)
    }

    data class Flag(val code: String, val level: String) // level red|amber

    /**
     * How the receipt amount relates to the matched balance is kind: exact, partial, over or none.
     */
    data class Check(
        val verdict: String, val account: Account?, val kind: String,
        val amount: Double?, val date: String?, val reference: String, val flags: List<Flag>
    )

    /**
     * r holds the fields read from a receipt: amount, date, reference, status, beneficiary, sender
     * and looks_edited. Each check may add a red or amber flag.
     */
    fun verifyReceipt(
        r: Map<String, Any?>, accounts: List<Account>, payments: List<Payment>,
        biz: Biz, accountId: String? = null, today: String = today()
    ): Check {
        val flags = mutableListOf<Flag>()
        val amount = parseMoney(r["amount"]?.toString())
        /**
         * Goes through cellDate, so day-first and month-word forms also parse.
         */
        val date = r["date"]?.toString()?.let { cellDate(it, today) }
        /**
         * References are compared without whitespace and in upper case, both here and against
         * stored payments.
         */
        val ref = (r["reference"]?.toString() ?: "").replace(Regex("\\s"), "").uppercase()
        val status = r["status"]?.toString() ?: ""

        /**
         * A zero, negative or unreadable amount is red.
         */
        if (amount == null || amount <= 0) flags += Flag("no_amount", "red")
        /**
         * The future check compares ISO strings; a date more than 30 days back is only amber.
         */
        if (date == null) flags += Flag("no_date", "amber")
        else if (date > today) flags += Flag("future_date", "red")
        else if (days(date, today) > 30) flags += Flag("old_date", "amber")

        if (ref.isEmpty()) flags += Flag("no_reference", "amber")
        else if (payments.any { p -> (p.reference ?: "").replace(Regex("\\s"), "").uppercase() == ref }) flags += Flag("duplicate_reference", "red")

        /**
         * Matches word stems without regard to case, so rechazada and rechazado both hit.
         */
        if (Regex("pendiente|en proceso|programad|rechazad|fallid|pending|failed", RegexOption.IGNORE_CASE).containsMatchIn(status)) flags += Flag("not_completed", "red")

        val benef = r["beneficiary"]?.toString()
        /**
         * Checked only when both the beneficiary and the business name are present.
         */
        if (benef != null && benef.isNotBlank() && biz.name.isNotBlank()) {
            // The better of the two scores must reach 0.5. A business name with no usable tokens
            // counts as a full match and cannot raise the flag.
            if (max(nameMatch(benef, biz.name) ?: 1.0, nameMatch(benef, biz.owner) ?: 0.0) < 0.5) flags += Flag("beneficiary_mismatch", "red")
        }
        /**
         * Only a Boolean true raises this flag; the string "true" does not.
         */
        if (r["looks_edited"] == true) flags += Flag("looks_edited", "red")

        val open = accounts.filter { balance(it) > 0 }
        /**
         * The account is resolved in order. First comes the given id among open accounts, then an
         * open balance within 1 of the amount, then a sender name scoring 0.5 or more. At each
         * step the first open account in list order wins.
         */
        var account = accountId?.let { id -> open.firstOrNull { it.id == id } }
        if (account == null && amount != null) {
            account = open.firstOrNull { abs(balance(it) - amount) < 1 }
            if (account == null) {
                val sender = r["sender"]?.toString()
                if (sender != null) account = open.firstOrNull { (nameMatch(sender, it.customer) ?: 0.0) >= 0.5 }
            }
        }
        val kind: String
        if (account != null && amount != null) {
            val bal = balance(account)
            // Within 1 is exact: against a balance of 5,000, an amount of 4,999.50 is exact and
            // 3,000 is partial.
            kind = if (abs(bal - amount) < 1) "exact" else if (amount < bal) "partial" else "over"
            if (kind == "over") flags += Flag("more_than_owed", "amber")
            if (kind == "partial") flags += Flag("partial_amount", "amber")
        } else {
            // Raised only when an amount was read; a missing amount is already flagged red.
            if (amount != null) flags += Flag("no_matching_invoice", "amber")
            kind = "none"
        }
        /**
         * Any red flag makes the verdict suspicious, any amber makes it review, and no flags give
         * match.
         */
        val verdict = when {
            flags.any { it.level == "red" } -> "suspicious"
            flags.any { it.level == "amber" } -> "review"
            else -> "match"
        }
        return Check(verdict, account, kind, amount, date, ref, flags)
    }

    /**
     * Keys match the Flag codes raised in verifyReceipt.
     */
    val FLAG: Map<String, String> get() = if (Lang.es) mapOf(
        "no_amount" to "No se ve el monto", "no_date" to "No se ve la fecha",
        "future_date" to "La fecha es futura", "old_date" to "Más de 30 días",
        "no_reference" to "Sin referencia", "duplicate_reference" to "Esta referencia ya se usó",
        "not_completed" to "No aparece como completada", "beneficiary_mismatch" to "El beneficiario no es tu negocio",
        "looks_edited" to "La imagen parece editada", "more_than_owed" to "Mayor que lo adeudado",
        "partial_amount" to "Pago parcial", "no_matching_invoice" to "No coincide con ninguna factura")
    else mapOf(
        "no_amount" to "Amount not visible", "no_date" to "Date not visible", "future_date" to "Date is in the future",
        "old_date" to "Over 30 days old", "no_reference" to "No reference", "duplicate_reference" to "This reference was already used",
        "not_completed" to "Not shown as completed", "beneficiary_mismatch" to "Paid to someone other than your business",
        "looks_edited" to "Image looks edited", "more_than_owed" to "More than the amount owed",
        "partial_amount" to "Partial payment", "no_matching_invoice" to "Does not match any invoice")

    val VERDICT: Map<String, String> get() = if (Lang.es) mapOf("match" to "Coincide", "review" to "Revisar", "suspicious" to "Sospechoso")
    else mapOf("match" to "Matches", "review" to "Review", "suspicious" to "Suspicious")

    // ---- mensajes ----
    fun firstName(c: String): String {
        // The first word is used only when it is longer than two letters and not in STOP.
        // Otherwise the whole trimmed name is kept, so a customer starting with el or grupo is
        // greeted in full.
        val f = c.trim().split(Regex("\\s+"))[0]
        return if (f.length > 2 && strip(f) !in STOP) f else c.trim()
    }

    data class Guard(val ok: Boolean, val text: String, val problems: List<String>)

    /**
     * Stems with only a leading word boundary, so longer forms also match; it is tested against
     * stripped text, so accents do not matter.
     */
    private val THREAT = Regex("\\b(demanda|abogad|tribunal|policia|carcel|buro|datacredito|embarg|verguenza|familia|jefe|amenaz)", RegexOption.IGNORE_CASE)

    /**
     * Checks a drafted message before sending. It must mention the balance rounded to whole pesos,
     * contain no threatening word and stay within 700 characters. ok is true only with no
     * problems, and the returned text is the one to send.
     */
    fun guard(text: String, a: Account): Guard {
        /**
         * Straight and curly double quotes around the text are removed before checking.
         */
        val t = text.trim().trim('"', '“', '”')
        val problems = mutableListOf<String>()
        val bal = balance(a).roundToInt()
        val amounts = findAmounts(t).map { it.roundToInt() }
        /**
         * Amounts are compared as rounded integers, so RD$5,000.40 matches a balance of 5,000.40.
         * Amounts under 100 with no $ or scale word are never found.
         */
        if (bal !in amounts) problems += "wrong_amount"
        if (THREAT.containsMatchIn(strip(t))) problems += "threat"
        if (t.length > 700) problems += "too_long"
        /**
         * Adds the opt-out line only when the text does not already say 'responde no'.
         */
        val out = if (!Regex("responde\\s+no\\b").containsMatchIn(strip(t))) "$t\n${OPT_OUT}" else t
        return Guard(problems.isEmpty(), out, problems)
    }

    /**
     * Builds a Spanish reminder. A broken promise wins over the requested tone; after that comes
     * final, then firme, and any other tone gives the friendly text.
     */
    fun template(a: Account, biz: Biz, tone: String, today: String = today()): String {
        val amount = money(balance(a))
        // The invoice part carries its own leading space, so it attaches directly to the amount.
        val invoice = if (a.invoice == null) "" else " (factura ${a.invoice})"
        val name = firstName(a.customer)
        val body: String
        when {
            status(a, today) == "broken" -> body =
                "Hola $name, el ${fmtDateEs(a.promise?.date)} quedamos en recibir el pago de $amount$invoice y aún no lo vemos reflejado. ¿Nos confirmas una nueva fecha?"
            tone == "final" -> body =
                "Hola $name, el saldo de $amount$invoice tiene ${daysOverdue(a, today)} días vencido. Necesitamos acordar el pago esta semana para mantener tu crédito activo. ¿Qué día puedes pagar?"
            tone == "firme" -> body =
                "Hola $name, la factura de $amount$invoice venció el ${fmtDateEs(a.due)}. Te pedimos realizar el pago o indicarnos una fecha exacta esta semana."
            else -> body =
                "Hola $name, esperamos que estés bien. Queríamos dar seguimiento a $amount$invoice${if (a.due != null) ", que venció el ${fmtDateEs(a.due)}" else ""}. ¿Podrías confirmarnos si tienes previsto realizar el pago esta semana?"
        }
        // Bank and business-name lines appear only when not blank, and the opt-out line always
        // closes the message.
        val lines = listOfNotNull(
            biz.bank.takeIf { it.isNotBlank() }?.let { "Puedes pagar por transferencia a: $it." },
            biz.name.takeIf { it.isNotBlank() }?.let { "— $it" }
        )
        return listOf(body, *lines.toTypedArray(), OPT_OUT).joinToString("\n")
    }

    /**
     * Keeps only the digits. A 10-digit number starting with one of the three listed prefixes gets
     * a leading 1, and anything else is returned as bare digits: '(809) 555-1234' becomes
     * 18095551234.
     */
    fun waNumber(phone: String?): String {
        val d = (phone ?: "").filter { it.isDigit() }
        return if (d.length == 10 && d.startsWith("809") || d.length == 10 && d.startsWith("829") || d.length == 10 && d.startsWith("849"))
            "1$d" else d
    }
}
