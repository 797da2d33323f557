/*
 * Turns English letterhead lines into Arabic. translateLine screens out blank, Arabic, letterless
 * and address-like lines, tries two label patterns, and otherwise passes the line to segments.
 * segments splits on commas and calls segment for each piece. segment peels off a trailing legal
 * suffix and trailing type words, then walks the remaining tokens through the phrase, stem and
 * word tables, falling back to ArabicTranslator.translateOnline. Any empty segment empties the
 * whole result, so callers get either a full translation or "". The maps are read-only, and all
 * mutable state lives inside one segment call.
 */
package com.velrovel.souqpulse.utils

/**
 * Translates English trade headings (the shop name / branding line and label lines for phone,
 * C.R., VAT, manager, address, e-mail, website …) into Arabic.
 *
 * Two layers, strictest first:
 *  1. LABEL LINES — a short leading word identifies the field ("Tel : …", "Tel 12345"). Labels map
 *     to fixed Arabic words; the value is translated word by word unless it has no letters or is
 *     an e-mail address.
 *  2. FREE LINES ("Sultan Qaboos Trading") — each comma-separated segment is translated word by
 *     word from the tables below. A word found in no table goes to the online translator; if that
 *     also fails, the whole line translates to "".
 *
 * Lines already in Arabic, without letters, or holding e-mail / web addresses are returned unchanged.
 */
object ArabicHeaderTranslator {

    /**
     * Keys are in the form labelAr produces: lower-case, with dots and dashes turned into single
     * spaces. That is why "C.R." is found under "c r" and "P.O. Box" under "p o box".
     */
    private val labels = mapOf(
        "tel" to "هاتف", "telephone" to "هاتف", "phone" to "هاتف", "ph" to "هاتف",
        "landline" to "هاتف", "mob" to "جوال", "mobile" to "جوال", "gsm" to "جوال",
        "cell" to "جوال", "hp" to "جوال", "whatsapp" to "واتساب",
        "contact" to "للتواصل", "call" to "اتصل", "fax" to "فاكس",
        "cr" to "السجل التجاري", "c r" to "السجل التجاري",
        "commercial registration" to "السجل التجاري", "reg" to "السجل التجاري",
        "vatin" to "الرقم الضريبي", "vat" to "الرقم الضريبي", "tax" to "الرقم الضريبي",
        "tin" to "الرقم الضريبي", "owner" to "المالك", "proprietor" to "المالك",
        "manager" to "المدير", "partner" to "الشريك",
        "address" to "العنوان", "addr" to "العنوان", "location" to "الموقع", "branch" to "الفرع",
        "email" to "البريد الإلكتروني", "e-mail" to "البريد الإلكتروني",
        "mail" to "البريد الإلكتروني",
        "web" to "الموقع", "website" to "الموقع",
        "po box" to "ص.ب", "pobox" to "ص.ب", "p o box" to "ص.ب",
        "pc" to "الرمز البريدي", "pin" to "الرمز البريدي",
        "postal code" to "الرمز البريدي", "zip" to "الرمز البريدي",
    )

    /**
     * Only consulted at the end of a segment: matching words are peeled off the tail and moved to
     * the front of the Arabic output.
     */
    private val types = mapOf(
        "group" to "مجموعة", "company" to "شركة", "co" to "شركة", "est" to "مؤسسة",
        "establishment" to "مؤسسة", "enterprises" to "مؤسسات", "supermarket" to "\u0633\u0648\u0628\u0631 \u0645\u0627\u0631\u0643\u062a",
        "hypermarket" to "\u0647\u0627\u064a\u0628\u0631 \u0645\u0627\u0631\u0643\u062a", "store" to "متجر", "stores" to "متاجر", "shop" to "محل",
        "pharmacy" to "صيدلية", "restaurant" to "مطعم", "cafe" to "مقهى", "bakery" to "مخبز",
        "centre" to "مركز", "center" to "مركز", "workshop" to "ورشة",
        "mart" to "\u0645\u0627\u0631\u0643\u062a", "market" to "سوق",
    )

    /**
     * Only the very last token of a segment is checked here, and its translation is always placed
     * last in the output.
     */
    private val suffixes = mapOf(
        "llc" to "ش.م.م", "saoc" to "ش.م.ع.م", "saog" to "ش.م.ع.ع", "fze" to "FZE",
    )

    /** Business activity words; written as "لل…" (or "و…" after "and") rather than as names. */
    private val stems = mapOf(
        "trading" to "التجارة", "contracting" to "المقاولات", "services" to "الخدمات",
        "electronics" to "الإلكترونيات", "mobiles" to "الجوالات", "phones" to "الهواتف",
        "computers" to "الحواسيب", "general" to "العامة", "construction" to "الإنشاءات",
        "industries" to "الصناعات", "investment" to "الاستثمار", "technology" to "التقنية",
        "maintenance" to "الصيانة", "transport" to "النقل", "foodstuff" to "المواد الغذائية",
        "garments" to "الملابس", "furniture" to "الأثاث", "spare" to "قطع الغيار",
        "supplies" to "المستلزمات", "cleaning" to "التنظيف", "security" to "الأمن",
    )

    /** Two/three-word spans that must not be read word-by-word. */
    private val phrases = mapOf(
        "sultanate of oman" to "سلطنة عمان",
        "industrial area" to "المنطقة الصناعية",
        "po box" to "ص.ب", "p.o. box" to "ص.ب", "p.o box" to "ص.ب",
        "main street" to "الشارع الرئيسي",
        "next to" to "بجوار", "near by" to "بالقرب من",
        "wadi kabir" to "\u0648\u0627\u062f\u064a \u0627\u0644\u0643\u0628\u064a\u0631",
        "al khuwair" to "\u0627\u0644\u062e\u0648\u064a\u0631",
        "al khoud" to "\u0627\u0644\u062e\u0648\u0636",
        "al hail" to "\u0627\u0644\u062d\u064a\u0644",
    )

    /** Omani place names, address words, common brand words and personal / family names. */
    private val words = mapOf(
        // places and address words
        "muscat" to "مسقط", "oman" to "عمان", "sultanate" to "سلطنة", "seeb" to "السيب",
        "maabilah" to "المعبيلة", "mabela" to "المعبيلة", "mabelah" to "المعبيلة",
        "khoud" to "الخوض", "khod" to "الخوض", "khuwair" to "الخوير", "ghubra" to "الغبرة",
        "ghubrah" to "الغبرة", "ruwi" to "روي", "bawshar" to "بوشر", "bowsher" to "بوشر",
        "azaiba" to "العذيبة", "qurum" to "القرم", "mawaleh" to "الموالح",
        "amerat" to "العامرات", "amerath" to "العامرات", "ghala" to "غلا",
        "sohar" to "صحار", "salalah" to "صلالة", "nizwa" to "نزوى", "sur" to "صور",
        "barka" to "بركاء", "rustaq" to "الرستاق", "ibri" to "عبري", "buraimi" to "البريمي",
        "sumail" to "سمائل", "saham" to "صحم", "shinas" to "شناص", "liwa" to "لوى",
        "khaburah" to "الخابورة", "musannah" to "المصنعة", "bidbid" to "بدبد",
        "adam" to "أدم", "bahla" to "بهلاء", "ibra" to "إبراء", "samail" to "سمائل",
        "duqm" to "الدقم", "masirah" to "مصيرة", "hamriya" to "الحمرية",
        "wattayah" to "الوطية", "darsait" to "دارسيت", "madinat" to "مدينة",
        "sultan" to "سلطان", "qaboos" to "قابوس", "street" to "شارع", "st" to "شارع",
        "road" to "طريق", "way" to "طريق", "building" to "مبنى", "floor" to "طابق",
        "area" to "منطقة", "opposite" to "مقابل", "behind" to "خلف", "near" to "بالقرب من",
        "beside" to "بجوار", "shop" to "محل", "no" to "رقم",
        // generic brand words
        "waha" to "واحة", "noor" to "نور", "nour" to "نور", "salam" to "سلام",
        "star" to "ستار", "gold" to "الذهب", "golden" to "الذهبي", "royal" to "الملكي",
        "new" to "الجديد", "best" to "الأفضل", "modern" to "الحديث",
        "mobile" to "جوال", "phone" to "هاتف",
        // personal and family names
        "ahmed" to "أحمد", "ahmad" to "أحمد", "mohammed" to "محمد", "mohammad" to "محمد",
        "muhammad" to "محمد", "mohamed" to "محمد", "ali" to "علي",
        "khalid" to "خالد", "khaled" to "خالد", "khalil" to "خليل",
        "said" to "سعيد", "saeed" to "سعيد", "salim" to "سالم", "salem" to "سالم",
        "nasir" to "ناصر", "nasser" to "ناصر", "naser" to "ناصر",
        "hamad" to "حمد", "hamed" to "حامد",
        "abdullah" to "عبدالله", "abdulla" to "عبدالله", "abdul" to "عبد",
        "hussain" to "حسين", "hussein" to "حسين", "hasan" to "حسن", "hassan" to "حسن",
        "yousuf" to "يوسف", "yusuf" to "يوسف", "youssef" to "يوسف",
        "ibrahim" to "إبراهيم", "talib" to "طالب", "khamis" to "خميس",
        "rashid" to "راشد", "hilal" to "هلال", "juma" to "جمعة", "mubarak" to "مبارك",
        "sulaiman" to "سليمان", "suleiman" to "سليمان", "omar" to "عمر",
        "mahmood" to "محمود", "mahmoud" to "محمود", "majid" to "ماجد",
        "faisal" to "فيصل", "zayed" to "زايد", "hamdan" to "حمدان",
        "issa" to "عيسى", "musa" to "موسى", "harib" to "حارب", "badar" to "بدر",
        "badr" to "بدر", "nabhan" to "نبهان", "humaid" to "حميد", "mansoor" to "منصور",
        "mansour" to "منصور", "salman" to "سلمان", "rahman" to "الرحمن", "rahim" to "الرحيم",
        "bin" to "بن", "bint" to "بنت", "abu" to "أبو", "ibn" to "ابن",
        "mr" to "السيد", "mrs" to "السيدة",
        "busaidi" to "البوسعيدي", "balushi" to "البلوشي", "baloushi" to "البلوشي",
        "harthi" to "الحارثي", "kindi" to "الكندي", "hinai" to "الهنائي",
        "rawahi" to "الرواحي", "siyabi" to "السيابي", "lawati" to "اللواتي",
        "zadjali" to "الزدجالي", "shamsi" to "الشامسي", "amri" to "العامري",
        "riyami" to "\u0627\u0644\u0631\u064a\u0627\u0645\u064a",
        "maamari" to "المعمري", "farsi" to "الفارسي", "mazrui" to "المزروعي",
        "habsi" to "الحبسي", "jabri" to "الجابري", "wahaibi" to "الوهيبي",
        "hashmi" to "الهاشمي", "abri" to "العبري", "shukaili" to "الشكيلي",
        "mahrooqi" to "المحروقي", "saadi" to "السعدي", "ghafri" to "الغافري",
        "hajri" to "الهاجري", "battashi" to "البطاشي", "ismaili" to "الإسماعيلي",
        "kalbani" to "الكلباني", "rashdi" to "الراشدي",
    )

    /**
     * Strips wrapping punctuation but keeps inner dots. For example, "(LLC)," becomes "llc", "Co."
     * becomes "co" and "P.O." becomes "p.o", so "P.O. Box" yields the tokens "p.o" and "box",
     * which later match the "p.o box" phrase.
     */
    private fun clean(t: String) = t.lowercase().trim().trim(',', ';', '(', ')').trimEnd('.', ':')

    suspend fun translateLine(line: String): String {
        val text = line.trim()
        if (text.isBlank()) return ""
        // Already Arabic — keep as is.
        if (ArabicTranslator.containsArabic(text)) return text
        // Lines such as "+968 2412 3456" or "123/45" have nothing to translate and come back
        // unchanged.
        if (text.none { it.isLetter() }) return text
        // Contact strings (e-mail / web address) stay in Latin — never mangle them as words.
        if (text.contains('@') || text.contains("www", ignoreCase = true)
            || text.contains(".com", ignoreCase = true) || text.contains("http", ignoreCase = true)
        ) return text

        // 1) LABEL LINES: "Tel : X" / "Shop Name : X" / "Tel 12345".
        Regex("^([A-Za-z.\\- ]{1,26}?)\\s*(?:no\\.?|number|#)?\\s*[:\\-\u2013]\\s*(.+)$",
            RegexOption.IGNORE_CASE).find(text)?.let { m ->
            labelAr(m.groupValues[1])?.let { return withRest(it, m.groupValues[2]) }
        }
        // Both the colon/dash form and this bare-number form return only when labelAr recognises
        // the prefix. "Al-Noor Trading" is split at "Al" by the dash pattern, but "al" is no
        // label, so the line falls through to segments. "Tel 24123456" gives the label "Tel" and
        // the value "24123456".
        Regex("^([A-Za-z.\\- ]{1,26}?)\\s*(?:no\\.?|number|#)?\\s+(\\+?\\d[\\d\\s\\-+()]*)$",
            RegexOption.IGNORE_CASE).find(text)?.let { m ->
            labelAr(m.groupValues[1])?.let { return withRest(it, m.groupValues[2]) }
        }

        // 2) FREE LINES: translate each comma-separated segment, all-or-nothing.
        return segments(text)
    }

    /**
     * Maps the captured prefix to a fixed Arabic label, or returns null so the caller keeps
     * looking.
     */
    private fun labelAr(raw: String): String? {
        // For example, "Tel. No" becomes "tel  no", then "tel no", then "tel" after the suffix
        // removal. The removeSuffix calls catch number words the regex left inside the captured
        // prefix.
        val k = raw.lowercase().replace(".", " ").replace("-", " ").trim()
            .replace(Regex("\\s+"), " ").removeSuffix(" no").removeSuffix(" number")
            .removeSuffix(" num").trim()
        return labels[k]
    }

    /**
     * Builds "label: value" for a recognised label line, with an ASCII colon between the Arabic
     * label and the value.
     */
    private suspend fun withRest(label: String, rest0: String): String {
        val rest = rest0.trim()
        // Numeric values stay exactly as written: "Tel: +968 2412 3456" becomes the phone label, a
        // colon, and the same digits. Values with letters go through the same all-or-nothing
        // segment translation as free lines.
        val value = if (rest.none { it.isLetter() } || rest.contains('@')) rest
                    else segments(rest) // name part of a label line → word translation
        // A value that cannot be fully translated drops the whole line, label included, rather
        // than emitting a bare label.
        if (value.isBlank()) return ""
        return "$label: $value"
    }

    private suspend fun segments(text: String): String {
        val out = ArrayList<String>()
        for (seg in text.split(',', '\u060C').map { it.trim() }.filter { it.isNotEmpty() }) {
            // The return inside ifBlank leaves segments itself. If the second segment of "Noor
            // Stores, Xyzzy Road" fails, the whole line becomes "", not just that piece.
            out.add(segment(seg).ifBlank { return "" })
        }
        return out.joinToString("\u060C ")
    }

    /** One name segment. Returns "" when it is empty, ends on a dangling "al", or holds a word that can't be translated. */
    private suspend fun segment(seg: String): String {
        // Dashes become spaces and "&" is padded, so "Al-Noor&Sons" splits into "al", "noor", "&",
        // "sons".
        val parts = seg.replace('-', ' ').replace("&", " & ").split(Regex("\\s+"))
            .map { clean(it) }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""

        var tokens = parts
        var suffix: String? = null
        // For example, "Al Waha Supermarket LLC" sets suffix to the llc entry and leaves the
        // tokens "al", "waha", "supermarket".
        suffixes[tokens.last().replace(".", "")]?.let { suffix = it; tokens = tokens.dropLast(1) }
        val typesOut = ArrayList<String>()
        // Requiring more than one token leaves at least one word for the body. A segment that is
        // only "Shop" is therefore translated through the words table instead of being taken as a
        // type.
        while (tokens.size > 1 && types.containsKey(tokens.last().replace(".", ""))) {
            // Inserting at index 0 keeps English order. "Noor Pharmacy Store" gives typesOut
            // [pharmacy, store] and body [noor].
            typesOut.add(0, types[tokens.last().replace(".", "")]!!)
            tokens = tokens.dropLast(1)
        }

        val body = ArrayList<String>()
        var al = false      // next noun takes the Arabic article (after "al"/"el")
        var and = false     // next noun follows "and/&"
        // Applies pending prefixes to a translated noun. The article goes on first and "و" in
        // front of it, so "and al noor" gives "والنور". A word that already starts with "ال" is
        // not given a second one.
        fun addNoun(ar: String) {
            var w = ar
            if (al && !w.startsWith("ال")) w = "ال$w"
            if (and) { w = "و$w"; and = false }
            body.add(w); al = false
        }

        var i = 0
        while (i < tokens.size) {
            val t = tokens[i]
            var matched = false
            // phrases: longest first
            for (n in 3 downTo 2) {
                if (i + n <= tokens.size) {
                    val p = phrases[tokens.subList(i, i + n).joinToString(" ")]
                    if (p != null) {
                        // Phrase translations go through addNoun, so a preceding "al" or "and"
                        // still applies to them.
                        addNoun(p); i += n; matched = true; break
                    }
                }
            }
            // Skips the i++ below, because i has already advanced past the whole phrase.
            if (matched) continue
            val key = t.replace(".", "")
            when {
                // Only sets the flag; nothing is emitted until the next noun arrives.
                key == "al" || key == "el" -> { al = true }
                key == "and" || key == "&" -> { and = true }
                key == "of" || key == "the" -> { /* drop */ }
                // For example, "12" stays "12" and "b12" becomes "B12", with any pending article
                // or "and" prefix applied.
                key.all { it.isDigit() } || key.any { it.isDigit() } ->
                    addNoun(t.uppercase()) // tokens with digits are kept as written, upper-cased
                // "Khalid Trading" gives "خالد للتجارة": the stem's article is replaced by "لل".
                // After "and", the stem keeps its own article, so "Trading and Contracting" gives
                // "للتجارة والمقاولات".
                stems.containsKey(key) -> {
                    val ar = stems[key]!!
                    if (and) { body.add("و$ar"); and = false }
                    else body.add(if (ar.startsWith("ال")) "لل" + ar.removePrefix("ال") else "ل$ar")
                    // "قطع الغيار" already covers "spare parts", so a following "parts" is consumed.
                    if (key == "spare" && tokens.getOrNull(i + 1)?.replace(".", "") == "parts") i++
                    // Any "al" before a stem is discarded, since the stem already carries its own
                    // article form.
                    al = false
                }
                words.containsKey(key) -> addNoun(words[key]!!)
                else -> {
                    // Not in the tables: try an online translation for this word only; if that
                    // also fails, refuse the whole segment.
                    val online = ArabicTranslator.translateOnline(t)?.trim().orEmpty()
                    // One untranslatable word rejects the whole segment, and through segments the
                    // whole line.
                    if (online.isBlank()) return ""
                    addNoun(online)
                }
            }
            i++
        }
        // For example, "Noor Al" ends with the article still pending and is rejected rather than
        // emitted without it.
        if (al) return "" // dangling "AL" with nothing after it → unsure
        // The final order is the type words, then the name body, then the legal suffix. "Al Waha
        // Supermarket LLC" comes out as the supermarket entry, then "الواحة", then "ش.م.م".
        val full = (typesOut + body + listOfNotNull(suffix)).joinToString(" ")
        return full
    }
}
