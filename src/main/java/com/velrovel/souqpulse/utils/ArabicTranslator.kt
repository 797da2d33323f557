/*
 * Turns English product names into Arabic for display, combining a fixed phrase dictionary, unit
 * rewriting and an online lookup through the MyMemory service. translate works offline and returns
 * blank unless every word was covered, while translateSmart prefers the online result and falls
 * back to translate. forInvoice is the non-blocking path for UI code. It answers from its own map
 * or the dictionary, or else starts prefetch on a daemon thread, which stores the online result
 * and bumps version so Compose readers recompose and ask again.
 */
package com.velrovel.souqpulse.utils

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Translates English product names to Arabic.
 */
object ArabicTranslator {
    /**
     * Keys are lowercase because translate lowercases its input first. Multi-word keys such as
     * "karak tea" win over their single words because translate sorts by key length.
     */
    private val dictionary = mapOf(
        "tea" to "شاي",
        "karak tea" to "شاي كرك",
        "milk" to "حليب",
        "fresh milk" to "حليب طازج",
        "omani laban" to "لبن عماني",
        "laban" to "لبن",
        "water" to "ماء",
        "drinking water" to "ماء شرب",
        "coffee" to "قهوة",
        "omani coffee" to "قهوة عمانية",
        "kahwa" to "قهوة",
        "halwa" to "حلوى",
        "omani halwa" to "حلوى عمانية",
        "dates" to "تمر",
        "omani dates" to "تمر عماني",
        "incense" to "بخور",
        "oudh" to "عود",
        "oudh incense" to "بخور عود",
        "juice" to "عصير",
        "orange juice" to "عصير برتقال",
        "apple juice" to "عصير تفاح",
        "rice" to "أرز",
        "sugar" to "سكر",
        "oil" to "زيت",
        "vegetable oil" to "زيت نباتي",
        "flour" to "دقيق",
        "bread" to "خبز",
        "chicken" to "دجاج",
        "meat" to "لحم",
        "fish" to "سمك",
        "cheese" to "جبن",
        "butter" to "زبدة",
        "yogurt" to "زبادي",
        "chocolate" to "شوكولاته",
        "chips" to "رقائق بطاطس",
        "biscuits" to "بسكويت",
        "pepsi" to "بيبسي",
        "cola" to "كولا",
        "reda" to "ريداء",
        "fresh" to "طازج",
        "phone" to "هاتف",
        "mobile" to "جوال",
        "charger" to "شاحن",
        "cable" to "كابل",
        "watch" to "ساعة",
        "smart watch" to "ساعة ذكية",
        "headphones" to "سماعات",
        "soap" to "صابون",
        "shampoo" to "شامبو",
        "perfume" to "عطر"
    )

    /**
     * These rules run after the dictionary and in this order, so "kg" is rewritten before the bare
     * "g" rule and "ml" before "l". $1 keeps the number, so "1.5 l" becomes "1.5 لتر".
     */
    private val units = listOf(
        Regex("""(?i)\b(\d+(?:\.\d+)?)\s*kg\b""") to "$1 كيلو",
        Regex("""(?i)\b(\d+(?:\.\d+)?)\s*g\b""") to "$1 جرام",
        Regex("""(?i)\b(\d+(?:\.\d+)?)\s*ml\b""") to "$1 مل",
        Regex("""(?i)\b(\d+(?:\.\d+)?)\s*l\b""") to "$1 لتر"
    )

    /**
     * Holds successful online translations, keyed by lowercased trimmed text.
     */
    private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()

    private val lineLabels = mapOf(
        "tel" to "هاتف",
        "phone" to "هاتف",
        "mobile" to "جوال",
        "fax" to "فاكس",
        "cr" to "سجل تجاري",
        "c.r" to "سجل تجاري",
        "owner" to "المالك",
        "address" to "العنوان",
        "email" to "البريد الإلكتروني",
        "vatin" to "الرقم الضريبي",
        "vat" to "الرقم الضريبي",
        "website" to "الموقع",
        "manager" to "المدير",
        "po box" to "ص.ب",
        "p.o box" to "ص.ب"
    )

    /**
     * An exact dictionary hit wins. Otherwise phrases are replaced longest first, then units, and
     * the result is kept only if no Latin letter remains.
     */
    fun translate(englishName: String): String {
        val input = englishName.lowercase().trim()
        if (input.isBlank()) return ""
        dictionary[input]?.let { return it }

        var result = input
        // Longest keys go first, so "karak tea 250 g" becomes "شاي كرك 250 g" before "tea" can
        // match alone. The unit pass then gives "شاي كرك 250 جرام".
        dictionary.entries.sortedByDescending { it.key.length }.forEach { (english, arabic) ->
            val pattern = Regex("""\b${Regex.escape(english)}\b""")
            result = result.replace(pattern, arabic)
        }
        units.forEach { (pattern, replacement) -> result = result.replace(pattern, replacement) }
        // Returns blank when nothing changed or any Latin letter survived, so "karak tea large"
        // yields "" rather than a half-translated name.
        return if (result == input || result.any { it in 'a'..'z' }) "" else result.trim()
    }

    /** Dictionary fallback when the online translation fails (online results are cached). */
    suspend fun translateSmart(englishName: String): String {
        val clean = englishName.trim()
        if (clean.isBlank()) return ""
        // Text that is already Arabic comes back unchanged, with no network call.
        if (containsArabic(clean)) return clean
        return translateOnline(clean) ?: translate(clean)
    }

    /** Translates a single line via ArabicHeaderTranslator. */
    suspend fun translateLine(line: String): String? = ArabicHeaderTranslator.translateLine(line)

    /** Arabic invoice names keyed by the lowercased English name. */
    private val invoiceNames = ConcurrentHashMap<String, String>()
    /** Time at which a background translation was last requested, per normalized English name. */
    private val asked = ConcurrentHashMap<String, Long>()

    /** Returns Arabic for an English invoice name when already known, else blank. Non-blocking. */
    fun forInvoice(englishName: String): String {
        val clean = englishName.trim()
        // Single characters and Arabic names get blank at once and never start a fetch.
        if (clean.length < 2 || containsArabic(clean)) return ""
        val key = clean.lowercase()
        invoiceNames[key]?.let { return it }
        // A dictionary hit is stored in invoiceNames so later calls skip the regex passes.
        translate(clean).takeIf { it.isNotBlank() }?.let { invoiceNames[key] = it; return it }
        // The caller gets blank for now. Once prefetch stores a result and bumps version, a
        // recomposed caller finds the name in invoiceNames.
        prefetch(clean)
        return ""
    }

    /** Fetches the Arabic name for an English name in the background (at most once every two minutes per name). */
    fun prefetch(englishName: String) {
        val clean = englishName.trim()
        val key = clean.lowercase()
        // Names with fewer than three letters, Arabic names and names already resolved are never
        // sent online.
        if (clean.count { it.isLetter() } < 3 || containsArabic(clean)) return
        if (invoiceNames.containsKey(key)) return
        val now = System.currentTimeMillis()
        val last = asked[key]
        // A request within 120,000 ms of the previous one for the same key is dropped, whether
        // that earlier request succeeded or failed.
        if (last != null && now - last < 120_000) return
        asked[key] = now
        // The thread is a daemon, so a pending lookup never keeps the process alive. runBlocking
        // bridges to the suspending translateOnline, and an exception leaves the name unresolved
        // until the throttle allows another try.
        Thread {
            try {
                val ar = runBlocking { translateOnline(clean) }
                if (!ar.isNullOrBlank()) {
                    invoiceNames[key] = ar
                    version.intValue = version.intValue + 1 // drive recomposition
                }
            } catch (_: Exception) { }
        }.apply { isDaemon = true; name = "arabic-prefetch" }.start()
    }

    /**
     * This is Compose state. Each stored prefetch result increments it, which invalidates UI that
     * reads it.
     */
    val version = androidx.compose.runtime.mutableIntStateOf(0)

    /** Translates via the MyMemory service. Returns null on any failure. */
    suspend fun translateOnline(text: String): String? = withContext(Dispatchers.IO) {
        val q = text.trim(); val key = q.lowercase()
        // Only successful results are cached, so a failure is tried again on the next call.
        cache[key]?.let { return@withContext it }
        try {
            val encoded = java.net.URLEncoder.encode(q, "UTF-8")
            // %7C is the URL-encoded "|" in the en|ar language pair.
            val url = "https://api.mymemory.translated.net/get?langpair=en%7Car&q=$encoded"
            val conn = (java.net.URI(url).toURL().openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 6000
                setRequestProperty("User-Agent", "GPOS/1.0")
            }
            try {
                if (conn.responseCode !in 200..299) { conn.errorStream?.close(); return@withContext null }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val ar = parseTranslatedText(body)?.trim()
                // A reply with no Arabic character, or one containing "MYMEMORY" in any case, counts
                // as failure and is not cached.
                if (ar.isNullOrBlank() || !containsArabic(ar) || ar.contains("MYMEMORY", true)) null
                else { cache[key] = ar; ar }
            } finally { conn.disconnect() }
        } catch (e: Exception) { null }
    }

    /**
     * Checks for any character in the Unicode Arabic block, U+0600 to U+06FF.
     */
    fun containsArabic(text: String) = text.any { it in '؀'..'ۿ' }

    /** Extracts the "translatedText" string value; null when missing or unterminated. */
    internal fun parseTranslatedText(json: String): String? {
        // Matches the key, the colon and the opening quote, allowing whitespace between them, and
        // uses the first match.
        val start = Regex("\"translatedText\"\\s*:\\s*\"").find(json) ?: return null
        val sb = StringBuilder()
        var i = start.range.last + 1 // first character of the value
        while (i < json.length) {
            val c = json[i]
            if (c == '"') return sb.toString()
            if (c == '\\' && i + 1 < json.length) {
                when (val n = json[i + 1]) {
                    'n', 't' -> sb.append(' ')
                    'u' -> if (i + 5 < json.length) {
                        json.substring(i + 2, i + 6).toIntOrNull(16)?.let { sb.append(it.toChar()) }; i += 4
                    }
                    else -> sb.append(n)
                }
                // A lone backslash at the very end goes to the else branch and is appended.
                i += 2
            } else { sb.append(c); i++ }
        }
        // The input ended before a closing quote.
        return null
    }
}
