/*
 * Encodes an expense's category, free note and settlement markers into the reason text a payout
 * stores after "PAYOUT:", and decodes that text back. reason builds the text; typeOf, detailOf,
 * wayOf, fromService and isOwnerWithdrawal read it; withDetail rewrites only the note. shopList
 * and toSetting convert between the saved "Expense types" setting and the category list. known
 * matches stored heads against the mutable shopTypes plus TYPES, so assigning shopTypes changes
 * how every reason is decoded.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.tr

/**
 * The fixed-cost categories: encoded into a payout's reason so they edit, total, and report in one
 * place.
 */
object Expenses {
    /**
     * These labels are also the stored text: known matches a reason's head against them, so
     * renaming one makes older reasons decode as OTHER.
     */
    const val RENT = "Shop rent"
    const val ELECTRICITY = "Electricity & water"
    const val BUILDING = "Building owner"
    const val SALARY = "Salary"
    const val PHONE = "Internet & phone"
    const val TRANSPORT = "Transport"
    const val REPAIRS = "Shop repairs"
    const val FOOD = "Tea & food"
    const val USED = "Used item purchase"
    // Marker appended to a reason for an expense settled by card.
    const val VIA_CARD = " · via Card"
    // Marker appended to a reason for an expense settled from a mobile wallet.
    const val VIA_WALLET = " · via Mobile wallet"
    // Marker appended to a reason for a cost met from the day's service takings.
    const val FROM_SERVICE = " · from Service"
    // The escape hatch + the draws: a free-note catch-all, and pulling money out for yourself.
    const val OTHER = "Other expense"
    /**
     * Owner draws are stored starting with this text and without the "Expense: " prefix, which is
     * how isOwnerWithdrawal and detailOf tell them apart.
     */
    const val OWNER = "Owner withdrawal"

    // The defaults, and the fixed categories that shopList always appends to every shop's list.
    val TYPES = listOf(RENT, ELECTRICITY, BUILDING, SALARY, PHONE, TRANSPORT, REPAIRS, FOOD, USED, OTHER, OWNER)
    /**
     * shopList compares against this set ignoring case, so a custom "other expense" line is
     * dropped and the canonical pair is appended instead.
     */
    val FIXED = setOf(OTHER, OWNER)

    /** The live category list — the defaults unless replaced with the shop's own categories;
     * TYPES stays the fallback. */
    @Volatile var shopTypes: List<String> = TYPES

    /**
     * Any way other than "CARD" or "WALLET", including "CASH", gets no marker, and wayOfReason
     * reads a reason without a marker as CASH.
     */
    fun viaTag(way: String) = when (way) {
        "CARD" -> VIA_CARD
        "WALLET" -> VIA_WALLET
        else -> ""
    }
    /** Settlement a payout's reason carries: card or wallet marker, else cash. */
    fun wayOfReason(reason: String): String = when {
        // A trailing from-service marker is skipped before the settlement marker is examined. For
        // example, a reason ending "· via Card · from Service" reads as CARD.
        reason.trim().removeSuffix(FROM_SERVICE.trim()).trimEnd().endsWith(VIA_CARD.trim()) -> "CARD"
        reason.trim().removeSuffix(FROM_SERVICE.trim()).trimEnd().endsWith(VIA_WALLET.trim()) -> "WALLET"
        else -> "CASH"
    }
    fun wayOf(tx: Transaction): String = wayOfReason(tx.paymentMethod.removePrefix("PAYOUT:").trim())
    /** A payout whose reason ends in the "from Service" marker. */
    fun fromService(tx: Transaction): Boolean =
        tx.isPayout && tx.paymentMethod.removePrefix("PAYOUT:").trim().endsWith(FROM_SERVICE.trim())

    /** The categories the dashboard shows for a saved "Expense types" setting: newline-separated,
     * trimmed, de-dupped-case-insensitively, capped at 40 chars each — and ALWAYS ending in the two
     * fixed entries ("Other expense", "Owner withdrawal"), wherever the shopkeeper left them in the
     * edit list. Blank setting → the defaults plus the fixed pair, so Expenses never opens
     * with no way to log. */
    fun shopList(setting: String): List<String> {
        // Names are cut to 40 characters before de-duplication. For example, "Rent\n rent
        // \n\nOther expense" becomes ["Rent", "Other expense"], then ["Rent", "Other expense",
        // "Owner withdrawal"].
        val own = setting.lines().map { it.trim().take(40) }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        val source = own.ifEmpty { TYPES }
        val base = source.filter { t -> FIXED.none { it.equals(t, true) } }
        return base + listOf(OTHER, OWNER)
    }

    /** The inverse for Settings: collapse a category list to the stored setting value.
     * A list that resolves to the same categories as the defaults → ""; otherwise a newline-joined
     * custom list. */
    fun toSetting(types: List<String>): String {
        val clean = types.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        // Equal resolved lists mean the defaults. For example, TYPES without its last two entries
        // resolves to TYPES again and so is stored as "".
        return if (shopList(clean) == shopList("")) "" else clean
    }

    /** Canonical (label-cased) form of a known category, else null — case-insensitive, so a
     * "tea & food" still files under FOOD. */
    private fun known(head: String): String? = (shopTypes + TYPES).firstOrNull { it.equals(head, true) }

    /** Encode the category + free note into the stored reason. */
    fun reason(type: String, note: String): String { val n = note.trim(); return when (type) {
        // For example, reason(RENT, " June ") gives "Expense: Shop rent · June", and reason(OWNER,
        // "") gives "Owner withdrawal".
        OWNER -> OWNER + if (n.isNotEmpty()) " · $n" else ""
        // A standalone (non-category) expense still carries the "Expense: " prefix. A blank note
        // files as OTHER.
        OTHER -> PREFIX + n.ifEmpty { OTHER }
        else -> PREFIX + type + if (n.isNotEmpty()) " · $n" else ""
    } }

    /**
     * typeOf and detailOf check this prefix case-sensitively, unlike the case-insensitive OWNER
     * check.
     */
    private const val PREFIX = "Expense: "
    // The stored reason: the payment method without its "PAYOUT:" prefix, trimmed.
    private fun reasonOf(tx: Transaction): String = tx.paymentMethod.removePrefix("PAYOUT:").trim()
    /** An owner draw. */
    fun isOwnerWithdrawal(tx: Transaction): Boolean = tx.isPayout && reasonOf(tx).startsWith(OWNER, true)
    /** The category this expense carries (defaults to OTHER for free-note reasons). */
    fun typeOf(tx: Transaction): String {
        val r = reasonOf(tx)
        if (!r.startsWith(PREFIX)) return OTHER
        // For example, "Expense: tea & food · milk" yields the head "tea & food", which known maps
        // to "Tea & food". An unknown head returns OTHER.
        val t = r.removePrefix(PREFIX).substringBefore(" · ").trim()
        return known(t) ?: OTHER
    }
    /** The free-text note, with the category stripped. */
    fun detailOf(tx: Transaction): String { val r = reasonOf(tx)
        return when {
            // Trailing settlement markers are not removed here, so they stay in the returned note.
            r.startsWith(OWNER, true) -> r.drop(OWNER.length).removePrefix(" · ").trim()
            r.startsWith(PREFIX) -> { val rest = r.removePrefix(PREFIX)
                // If the head is not a known category, the whole remainder is the note. For
                // example, "Expense: new lock" gives "new lock".
                if (known(rest.substringBefore(" · ").trim()) != null) rest.substringAfter(" · ", "").trim() else rest.trim() }
            else -> r } }
    /** Supplier payouts are not editable here. */
    // "Supplier payment" without the colon also opts out.
    fun editable(tx: Transaction): Boolean {
        val r = reasonOf(tx)
        return tx.isPayout && !ProfitReport.isSupplierPayout(tx) && !r.startsWith("Supplier payment", true) }

    /** Re-compose a reason changing only the free-text note, KEEPING the settlement tags (editing a
     * card/wallet expense must not silently turn it into a cash one). */
    fun withDetail(tx: Transaction, note: String): String {
        // Strip EVERY trailing settlement tag (any combination/order) and re-append them afterwards.
        var r = reasonOf(tx); var tags = ""
        var again = true
        // The loop repeats until no marker strips, so any order is handled. Tags are prepended so
        // that they keep their original order. For example, "… · via Card · from Service" yields
        // tags " · via Card · from Service".
        while (again) { again = false
            for (t in listOf(FROM_SERVICE, VIA_CARD, VIA_WALLET)) if (r.endsWith(t.trim())) {
                r = r.removeSuffix(t.trim()).trimEnd(); tags = t + tags; again = true } }
        val n = note.trim()
        val s = when {
            r.startsWith(OWNER, true) -> reason(OWNER, n)
            r.startsWith(PREFIX) -> { val head = r.removePrefix(PREFIX).substringBefore(" · ").trim()
                val k = known(head)
                // If the old head is no longer a known category, it is dropped and the new note is
                // stored OTHER-style.
                if (k != null) reason(k, n) else PREFIX + n.ifEmpty { OTHER } }
            else -> n.ifEmpty { r }
        }
        // The markers were matched trimmed, but they are re-appended in full with their " · "
        // separator.
        return s + tags
    }

    /** Display label for a category; free-note reasons pass through. */
    fun label(lang: AppLanguage, type: String) = when (type) {
        // Each known category passes its English label and two translated forms to tr. Custom shop
        // categories fall through to the else branch unchanged.
        RENT -> tr(lang, RENT, "إيجار المحل", "দোকান ভাড়া")
        ELECTRICITY -> tr(lang, ELECTRICITY, "الكهرباء والماء", "বিদ্যুৎ ও পানি বিল")
        BUILDING -> tr(lang, BUILDING, "مالك المبنى", "বিল্ডিং মালিক")
        SALARY -> tr(lang, SALARY, "الرواتب", "বেতন")
        PHONE -> tr(lang, PHONE, "الإنترنت والهاتف", "ইন্টারনেট ও ফোন")
        TRANSPORT -> tr(lang, TRANSPORT, "النقل", "যাতায়াত / পরিবহন")
        REPAIRS -> tr(lang, REPAIRS, "إصلاحات المحل", "দোকান মেরামত")
        FOOD -> tr(lang, FOOD, "شاي وطعام", "চা-নাস্তা")
        USED -> tr(lang, USED, "شراء أغراض مستعملة", "পুরাতন মাল কেনা")
        OWNER -> tr(lang, OWNER, "سحب المالك", "মালিক টাকা নিলেন")
        OTHER -> tr(lang, OTHER, "مصروف آخر", "অন্য খরচ")
        else -> type
    }
}
