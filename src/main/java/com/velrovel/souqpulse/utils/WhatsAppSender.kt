package com.velrovel.souqpulse.utils

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

/**
 * Sends a receipt to a customer over WhatsApp: the full PDF invoice is copied
 * to the clipboard (paste it with Ctrl+V in the chat) and a short summary
 * message is pre-filled, or the PDF is attached automatically by the auto-paste
 * helper.
 *
 * The number must be full-international and digits-only.
 * Labels come from the receipt's language setting.
 */
object WhatsAppSender {

    /**
     * Normalises a typed phone number into full-international digits for
     * WhatsApp (E.164 without the "+"). Local numbers get
     * [defaultCountryCode] prepended (e.g. "880" for Bangladesh).
     *
     *  - "01712345678"   + "880" -> "8801712345678"
     *  - "8801712345678" + "880" -> "8801712345678"
     *  - "+8801712345678" + "880" -> "8801712345678"
     *  - "0091512345678" + "880" -> "91512345678"
     *  - "+917123456789" + "880" -> "917123456789" (left as-is)
     *
     * Returns null if the result can't be a real WhatsApp number.
     */
    fun normalizePhone(phone: String?, defaultCountryCode: String): String? {
        // Null, empty or whitespace-only input is rejected before any digit work.
        if (phone.isNullOrBlank()) return null
        // Every non-digit is dropped, so spaces, dashes, brackets and the plus sign vanish; the
        // prefix checks below therefore look at the raw trimmed string, not at d.
        var d = phone.filter { it.isDigit() }
        val startsWithPlus = phone.trim().startsWith("+")
        // "00…" international dial-out prefix → strip it, the rest IS the E.164.
        val startsWithZeroZero = phone.trim().startsWith("00")
        // For example, "0091512345678" becomes "91512345678", which is then kept as an
        // international number.
        if (startsWithZeroZero) d = d.removePrefix("00")
        // The country code is also reduced to digits, so "+880" and "880" behave alike; an empty
        // code turns prepending off.
        val ccDigits = defaultCountryCode.filter { it.isDigit() }
        // Already a full international number (had "+" or "00")? leave it.
        val alreadyIntl = startsWithPlus || startsWithZeroZero
        // A local number that already starts with the code is treated as international, so
        // "8801712345678" is not prefixed twice. Trace: "01712345678" with "880" becomes "880" +
        // "1712345678" = "8801712345678", which is 13 digits.
        if (!alreadyIntl && ccDigits.isNotEmpty() && !d.startsWith(ccDigits)) {
            // Local number — prepend the store country code once, dropping the
            // leading 0 that local formats carry.
            d = ccDigits + d.trimStart('0')
        }
        // Sanity: a real WhatsApp number is 8–15 digits total.
        if (d.length !in 8..15) return null
        // Must have at least one non-zero digit beyond the country code.
        val local = if (ccDigits.isNotEmpty() && d.startsWith(ccDigits)) d.removePrefix(ccDigits) else d
        // This rejects inputs that are only the code followed by zeros, such as "880000000" (9
        // digits, so it passes the length check, but its local part is "000000"), and a number
        // that is nothing but the code.
        if (local.isEmpty() || local.all { it == '0' }) return null
        return d
    }

    /**
     * Renders the full text bill used when no PDF can be built. It contains the store header, the
     * invoice heading, each item with its quantity line, serials and note, then subtotal,
     * discount, VAT, total, payment method, due balance, points and footer. Amounts all go through
     * money, so they share the receipt's currency symbol.
     */
    fun buildBillMessage(r: ReceiptData): String {
        val lang = r.language
        val sb = StringBuilder()
        sb.appendLine("*${r.storeName}*")
        if (!r.storeBranch.isNullOrBlank()) sb.appendLine(r.storeBranch)
        if (!r.phoneNumber.isNullOrBlank()) sb.appendLine("☎ ${r.phoneNumber}")
        sb.appendLine()
        // A transactionId of 42 becomes "#000042", and Locale.US keeps the digits ASCII whatever
        // the default locale. A zero or negative id leaves the heading without a number.
        val invoiceNo = if (r.transactionId > 0) "#%06d".format(Locale.US, r.transactionId) else ""
        sb.appendLine("🧾 *${tr(lang, "Invoice", "فاتورة", "ইনভয়েস")} $invoiceNo*")
        sb.appendLine("📅 ${r.dateTime}")
        if (!r.customerName.isNullOrBlank()) sb.appendLine("👤 ${r.customerName}")
        sb.appendLine("────────────")
        // Numbering starts at 1. Unit price and line total are printed as stored, not recomputed
        // here.
        r.items.forEachIndexed { i, it ->
            sb.appendLine("${i + 1}. ${it.product.name}")
            sb.appendLine("    ${it.quantity} × ${money(r, it.unitPrice)} = *${money(r, it.totalPrice)}*")
            // Serial numbers/IMEIs are stored inside the item note.
            val (itemSerials, itemNote) = SerialNotes.split(it.note)
            for (code in itemSerials) {
                sb.appendLine("    IMEI: `$code`")
            }
            // Language-agnostic item note (rendered verbatim).
            if (!itemNote.isNullOrBlank()) sb.appendLine("    📝 _${itemNote}_")
        }
        sb.appendLine("────────────")
        sb.appendLine("${tr(lang, "Subtotal", "المجموع الفرعي", "উপমোট")}: ${money(r, r.subtotal)}")
        // The discount line appears only for a positive amount and is shown with a leading minus.
        if (r.discountAmount > 0)
            sb.appendLine("${tr(lang, "Discount", "الخصم", "ছাড়")}: -${money(r, r.discountAmount)}")
        if (r.enableVat)
            // Whole rates drop the decimal, so 15.0 prints "15%" while 7.5 prints "7.5%".
            sb.appendLine("${tr(lang, "VAT", "الضريبة", "ভ্যাট")} " +
                    "${if (r.vatRatePercent % 1.0 == 0.0) "${r.vatRatePercent.toInt()}%" else "${r.vatRatePercent}%"}: ${money(r, r.vatAmount)}")
        sb.appendLine("*${tr(lang, "TOTAL", "الإجمالي", "মোট")}: ${money(r, r.totalAmount)}*")
        // Matching is case-insensitive on the whole stored string, so "return:card" hits the same
        // branch as "RETURN:CARD"; combined refund and split formats fall through to else.
        val method = when (r.paymentMethod.uppercase()) {
            "CASH" -> tr(lang, "Cash", "نقداً", "নগদ")
            "CARD" -> tr(lang, "Card", "بطاقة", "কার্ড")
            "WALLET" -> tr(lang, "Mobile wallet", "المحفظة الإلكترونية", "মোবাইল ওয়ালেট")
            "DUE" -> tr(lang, "Due (credit)", "آجل", "বাকি")
            // Returns state how the money went back to the customer.
            "RETURN" ->
                tr(lang, "Refund (cash)", "استرداد نقدي", "নগদ ফেরত")
            "RETURN:CARD" ->
                tr(lang, "Refund (card)", "استرداد إلى البطاقة", "কার্ডে ফেরত")
            "RETURN:WALLET" ->
                tr(lang, "Refund (mobile wallet)", "استرداد إلى المحفظة", "মোবাইল ওয়ালেটে ফেরত")
            "RETURN:DUE" ->
                tr(lang, "Taken off due", "خصم من الدين", "বাকি থেকে কাটা")
            else -> when {
                // A refund spread over several methods lists each leg.
                com.velrovel.souqpulse.domain.model.RefundMix.isMix(r.paymentMethod) ->
                    com.velrovel.souqpulse.domain.model.RefundMix.describe(
                        r.paymentMethod, r.totalAmount, { money(r, it) },
                        tr(lang, "Refund", "استرداد", "ফেরত"),
                        { w ->
                            when (w) {
                                "wallet" -> tr(lang, "Wallet", "المحفظة", "ওয়ালেট")
                                "card" -> tr(lang, "Card", "بطاقة", "কার্ড")
                                "cash" -> tr(lang, "Cash", "نقداً", "নগদ")
                                else -> tr(lang, "Due", "آجل", "বাকি")
                            }
                        })
                // RefundMix is tested before SplitPayment, so it wins for any string both accept;
                // a string matching neither is printed verbatim.
                com.velrovel.souqpulse.domain.model.SplitPayment.isSplit(r.paymentMethod) ->
                    splitLine(r, lang)
                else -> r.paymentMethod
            }
        }
        sb.appendLine("${tr(lang, "Paid by", "طريقة الدفع", "পেমেন্ট")}: $method")
        // The amount actually owed, at the top level rather than in the item list.
        if (r.paymentMethod.equals("DUE", ignoreCase = true)) {
            // Only a plain DUE sale adds this line; RETURN:DUE does not, because the comparison is
            // on the whole string. dueBalance is printed as stored.
            sb.appendLine("*${tr(lang, "Total due", "إجمالي المستحق", "মোট বাকি")}: ${money(r, r.dueBalance)}*")
        }
        // The points line appears only for a positive count.
        if (r.pointsEarned > 0)
            sb.appendLine("⭐ ${tr(lang, "Points earned", "النقاط المكتسبة", "অর্জিত পয়েন্ট")}: +${r.pointsEarned}")
        sb.appendLine()
        // Arabic receipts use the Arabic footer and fall back to the English one when it is blank;
        // every other language uses the English footer.
        val footer = if (lang == AppLanguage.ARABIC) r.footerNoteAr.ifBlank { r.footerNoteEn }
        else r.footerNoteEn
        sb.append(footer)
        // The trim drops the trailing blank line that remains when the footer is empty.
        return sb.toString().trim()
    }

    /** Lists each leg of a split payment so the WhatsApp bill matches the receipt. */
    private fun splitLine(r: ReceiptData, lang: AppLanguage): String {
        // Legs are listed in the order card, wallet, cash, joined with " + ".
        val parts = mutableListOf<String>()
        val card = com.velrovel.souqpulse.domain.model.SplitPayment.card(r.paymentMethod)
        // Card and wallet legs at or below 0.0005 are left out, so rounding remainders never show
        // up as zero-amount legs.
        if (card > 0.0005) parts += "${tr(lang, "Card", "بطاقة", "কার্ড")} ${CurrencyUtils.formatAmount(card, r.currencySymbol)}"
        val wallet = com.velrovel.souqpulse.domain.model.SplitPayment.wallet(r.paymentMethod)
        if (wallet > 0.0005) parts += "${tr(lang, "Wallet", "المحفظة", "ওয়ালেট")} ${CurrencyUtils.formatAmount(wallet, r.currencySymbol)}"
        // Cash is derived from the method string together with the receipt total, and it is always
        // listed, even when it is zero.
        val cash = com.velrovel.souqpulse.domain.model.SplitPayment.cash(r.paymentMethod, r.totalAmount)
        parts += "${tr(lang, "Cash", "نقداً", "ক্যাশ")} ${CurrencyUtils.formatAmount(cash, r.currencySymbol)}"
        return parts.joinToString(" + ")
    }

    /**
     * PDF-request caption that reads like a friendly message (NOT the PDF's own
     * cover), so the customer doesn't see the invoice pasted as a mini copy.
     */
    fun buildPdfCaption(r: ReceiptData): String {
        // Builds the short message that accompanies the PDF: header, optional greeting, invoice
        // number and date, total, a payment status line, points and a note that the PDF is
        // attached.
        val lang = r.language
        // Uses the same zero-padded invoice number as the text bill; it is empty for a
        // non-positive id.
        val invoiceNo = if (r.transactionId > 0) "#%06d".format(Locale.US, r.transactionId) else ""
        val isDue = r.paymentMethod.equals("DUE", ignoreCase = true)
        val sb = StringBuilder()
        sb.appendLine("*${r.storeName}*")
        if (!r.storeBranch.isNullOrBlank()) sb.appendLine("📍 ${r.storeBranch}")
        if (!r.phoneNumber.isNullOrBlank()) sb.appendLine("☎ ${r.phoneNumber}")
        sb.appendLine()
        // The greeting, with its trailing comma, appears only when a customer name is set.
        if (!r.customerName.isNullOrBlank()) sb.appendLine("${tr(lang, "Dear", "عزيزي", "প্রিয়")} ${r.customerName},")
        sb.appendLine("🧾 ${tr(lang, "Invoice", "فاتورة", "ইনভয়েস")} $invoiceNo  ·  ${r.dateTime}")
        sb.appendLine("💰 ${tr(lang, "Total", "الإجمالي", "মোট")}: *${money(r, r.totalAmount)}*")
        // Due sales are checked first, then split payments, then the plain methods. Any other
        // method string, including the refund ones, adds no status line.
        if (isDue) {
            if (r.tenderedAmount > 0)
                sb.appendLine("✅ ${tr(lang, "Paid now", "المدفوع الآن", "এখন পরিশোধ")}: ${money(r, r.tenderedAmount)}")
            // The newly added due is the unpaid part of this invoice, clamped at zero. A total of
            // 500 with 200 tendered adds 300, while 600 tendered adds 0.
            sb.appendLine("📒 ${tr(lang, "Added to your due", "أضيف إلى حسابك الآجل", "বাকির খাতায় যোগ হয়েছে")}: " +
                    money(r, (r.totalAmount - r.tenderedAmount).coerceAtLeast(0.0)))
            // The running balance comes from dueBalance, so it can differ from the amount just
            // added.
            sb.appendLine("⚠️ *${tr(lang, "Total due now", "إجمالي المستحق الآن", "এখন মোট বাকি")}: ${money(r, r.dueBalance)}*")
        } else if (com.velrovel.souqpulse.domain.model.SplitPayment.isSplit(r.paymentMethod)) {
            // Split payments confirm each leg.
            sb.appendLine("✅ ${splitLine(r, lang)}")
        } else when (r.paymentMethod.uppercase()) {
            "CARD" ->
                sb.appendLine("✅ ${tr(lang, "Paid by card", "مدفوع بالبطاقة", "কার্ডে পরিশোধিত")}")
            "CASH" ->
                sb.appendLine("✅ ${tr(lang, "Paid in cash", "مدفوع نقداً", "নগদে পরিশোধিত")}")
            "WALLET" ->
                sb.appendLine("✅ ${tr(lang, "Paid by mobile wallet", "مدفوع بالمحفظة الإلكترونية", "মোবাইল ওয়ালেটে পরিশোধিত")}")
        }
        if (r.pointsEarned > 0)
            sb.appendLine("⭐ ${tr(lang, "Points earned", "النقاط المكتسبة", "অর্জিত পয়েন্ট")}: +${r.pointsEarned}")
        sb.appendLine("📎 ${tr(lang, "Full invoice attached (PDF).",
            "الفاتورة الكاملة مرفقة (PDF).", "পুরো ইনভয়েস PDF-এ সংযুক্ত।")}")
        sb.appendLine()
        val footer = if (lang == AppLanguage.ARABIC) r.footerNoteAr.ifBlank { r.footerNoteEn }
        else r.footerNoteEn
        sb.append(footer)
        return sb.toString().trim()
    }

    /**
     * Copies a file to the system clipboard so the user can paste it in
     * WhatsApp (Ctrl+V).
     */
    fun copyFileToClipboard(file: File): Boolean {
        // Offers only the Java file-list flavor, so a paste target receives the file itself rather
        // than text.
        return try {
            val transferable = object : java.awt.datatransfer.Transferable {
                override fun getTransferDataFlavors(): Array<java.awt.datatransfer.DataFlavor> {
                    return arrayOf(java.awt.datatransfer.DataFlavor.javaFileListFlavor)
                }
                override fun isDataFlavorSupported(flavor: java.awt.datatransfer.DataFlavor): Boolean {
                    return flavor == java.awt.datatransfer.DataFlavor.javaFileListFlavor
                }
                override fun getTransferData(flavor: java.awt.datatransfer.DataFlavor): Any {
                    if (!isDataFlavorSupported(flavor)) {
                        throw java.awt.datatransfer.UnsupportedFlavorException(flavor)
                    }
                    // The list holds just this one File, which is a path reference, not the file's
                    // bytes.
                    return java.util.Collections.singletonList(file)
                }
            }
            // No clipboard owner is passed, so nothing is notified when a later copy replaces this
            // one.
            java.awt.Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as no clipboard being available, is printed and reported as false.
            // sendPdf relies on that to pre-fill the fallback text instead.
            false
        }
    }

    /** Result of a PDF send attempt: whether the chat opened + where the PDF is. */
    data class PdfSendResult(
        val opened: Boolean,
        val via: String,          // "app" / "web"
        val pdf: File?,           // null when only a text fallback was used
        val copied: Boolean,      // PDF is on the clipboard (paste with Ctrl+V)?
        val autoAttach: Boolean = false)  // PDF attached automatically (no Ctrl+V needed)?

    /**
     * Builds the full PDF invoice, copies it to the clipboard and lets the
     * auto-paste helper attach it in the chat. The text-only summary is the
     * fallback when the PDF can't be produced.
     */
    fun sendInvoicePdf(phoneDigits: String, r: ReceiptData): PdfSendResult {
        // InvoicePdf is tried when ReceiptPdf can't build the file.
        val pdf = ReceiptPdf.create(r) ?: InvoicePdf.create(r)
        /**
         * When neither PDF builder returns a file, the full text bill is sent instead, and the
         * result carries no pdf and copied = false.
         */
        if (pdf == null) {
            val (ok, via) = openChat(phoneDigits, buildBillMessage(r))
            return PdfSendResult(ok, via, null, copied = false)
        }
        /**
         * A built PDF goes through sendPdf, with the friendly caption as the text used only if the
         * clipboard copy fails.
         */
        return sendPdf(phoneDigits, pdf, buildPdfCaption(r))
    }

    /**
     * Opens the chat with the PDF on the clipboard. The chat text stays empty
     * when the PDF was copied; only when copying failed is [fallbackText]
     * pre-filled instead.
     */
    fun sendPdf(phoneDigits: String, pdf: File, fallbackText: String = ""): PdfSendResult {
        // The copy result decides whether the chat opens empty or with the fallback text.
        val copied = copyFileToClipboard(pdf)
        val text = if (copied) "" else fallbackText
        val (ok, via) = openChat(phoneDigits, text)
        // Try to attach automatically; the clipboard + Ctrl+V path remains if it fails.
        val auto = ok && copied && autoAttach(via, pdf)
        // autoAttach is true only when the chat opened, the copy succeeded and the helper process
        // started; because of the && chain, the script never runs otherwise. It does not mean the
        // paste finished, since the exit code only arrives later through onAttachProblem.
        return PdfSendResult(ok, via, pdf, copied, autoAttach = auto)
    }

    /**
     * Outstanding-invoice reminder sent as an image "due card" through the
     * auto-paste helper. Without a card, or when attaching fails, the reminder
     * text is sent instead.
     */
    fun sendReminderCard(phoneDigits: String, text: String, card: File?): PdfSendResult {
        // Without a card only the text is sent, and the result reports no file.
        if (card == null) {
            val (ok, via) = openChat(phoneDigits, text)
            return PdfSendResult(ok, via, null, copied = false)
        }
        // Open the chat empty and let the helper paste the image.
        val (ok, via) = openChat(phoneDigits, "")
        // The card is not copied to the clipboard here. The helper receives it as -ImageFile, with
        // -Mode set to the "app" or "web" value returned by openChat.
        val auto = ok && runAttachScript(listOf("-Mode", via, "-ImageFile", card.absolutePath))
        // Attaching failed: reopen the chat with the reminder text.
        if (ok && !auto) openChat(phoneDigits, text)
        // If the helper could not be started, the chat has already been reopened with the reminder
        // text. copied mirrors auto because no clipboard copy happens on this path.
        return PdfSendResult(ok, via, card, copied = auto, autoAttach = auto)
    }

    /** Sends a picture with an optional text fallback; same path as [sendReminderCard]. */
    fun sendPicture(phoneDigits: String, picture: File, text: String = ""): PdfSendResult {
        // Because this delegates, an empty text means nothing is pre-filled even when the helper
        // cannot be started.
        return sendReminderCard(phoneDigits, text, picture)
    }

    /**
     * Copies one picture to the clipboard and opens WhatsApp so the merchant
     * can paste it by hand.
     */
    fun openWithPicture(picture: File): Pair<Boolean, String> {
        // The copy result is ignored, so WhatsApp opens even if the clipboard copy failed.
        copyFileToClipboard(picture)
        return try {
            // No number is targeted: the app opens at its root link, otherwise the browser opens
            // WhatsApp Web's home page.
            if (isDesktopAppInstalled()) {
                java.awt.Desktop.getDesktop().browse(java.net.URI("whatsapp://"))
                true to "app"
            } else {
                java.awt.Desktop.getDesktop().browse(java.net.URI("https://web.whatsapp.com/"))
                true to "web"
            }
        } catch (e: Exception) {
            // On failure the second value carries the error message instead of "app" or "web".
            false to (e.localizedMessage ?: e.toString())
        }
    }

    /**
     * Auto-paste failures are invisible to the user (PowerShell runs hidden).
     * This callback receives the script's exit code when it fails, so the
     * user can be told to paste manually with Ctrl+V. Invoked off the UI thread.
     */
    @Volatile
    var onAttachProblem: ((code: Int) -> Unit)? = null

    /** Runs the auto-paste helper in the background to attach [pdf] in the chat. */
    private fun autoAttach(via: String, pdf: File): Boolean =
        runAttachScript(listOf("-Mode", via, "-PdfFile", pdf.absolutePath))

    /**
     * Writes the bundled auto-paste script to the temp dir and runs it with the
     * given args. The exit code is watched on a background thread and failures
     * are reported through [onAttachProblem]; output goes to a log file.
     */
    private fun runAttachScript(args: List<String>): Boolean {
        return try {
            // A missing bundled resource returns false before anything is written or launched.
            val script = WhatsAppSender::class.java.getResourceAsStream("/whatsapp_attach.ps1")
                ?.use { it.readBytes() } ?: return false
            // All helper files live in one fixed folder under the system temp dir, and mkdirs does
            // no harm when that folder already exists.
            val dir = File(System.getProperty("java.io.tmpdir"), "gpos-wa").apply { mkdirs() }
            // The script is rewritten on every call, overwriting the previous copy.
            val file = File(dir, "attach.ps1")
            // UTF-8 BOM so PowerShell reads the script as UTF-8.
            file.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + script)
            // PowerShell runs without a profile, in a single-threaded apartment, with the
            // execution policy bypassed for this process and its window hidden. The extra args
            // come after -File and reach the script as its parameters, and combined output
            // overwrites attach.log on each run.
            val proc = ProcessBuilder(
                listOf("powershell.exe", "-NoProfile", "-STA", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Hidden", "-File", file.absolutePath) + args)
                .redirectErrorStream(true)
                .redirectOutput(File(dir, "attach.log"))
                .start()
            // The watch runs on a daemon thread, so a stuck helper never keeps the JVM alive, and
            // this method returns true as soon as the process has started.
            Thread({
                // A helper still running after 120 seconds is killed and reported as code 124. An
                // interrupted wait counts as 0 and is not reported.
                val code = try { if (proc.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) proc.exitValue() else { proc.destroyForcibly(); 124 } } catch (_: InterruptedException) { 0 }
                if (code != 0) {
                    Diagnostics.note("WhatsApp auto-paste failed (code $code; details in %TEMP%\\gpos-wa\\attach.log)")
                    // The listener runs on this watch thread, and any exception it throws is
                    // swallowed so it cannot end the thread with an error.
                    try { onAttachProblem?.invoke(code) } catch (_: Exception) {}
                }
            }, "GPOS-wa-watch").apply { isDaemon = true; start() }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** True when the Windows WhatsApp DESKTOP app is installed (registers whatsapp://). */
    fun isDesktopAppInstalled(): Boolean {
        return try {
            val proc = ProcessBuilder("reg", "query", "HKCR\\whatsapp")
                .redirectErrorStream(true)
                .start()
            // Output is drained before waiting, so the child process cannot stall on a full pipe.
            proc.inputStream.readAllBytes()
            proc.waitFor() == 0
        } catch (e: Exception) {
            // Any failure to run reg counts as not installed, which sends openChat to the browser.
            false
        }
    }

    /**
     * Opens WhatsApp with the given pre-filled message.
     * Returns whether a chat was actually launched, and via which target,
     * so the caller can show accurate feedback.
     */
    fun openChat(phoneDigits: String, message: String): Pair<Boolean, String> {
        // URLEncoder uses form encoding, turning spaces into "+" and a literal plus into "%2B", so
        // replacing "+" only affects spaces. For example, "Total: 5+1" becomes "Total%3A%205%2B1".
        val encoded = URLEncoder.encode(message, Charsets.UTF_8).replace("+", "%20")
        return try {
            // This early return is inside the try; its reason string ends up in the via slot of
            // PdfSendResult.
            if (!Desktop.isDesktopSupported()) return false to "Desktop links not supported"
            val desktop = Desktop.getDesktop()
            // reg is run on every call, so each chat open costs one extra process launch.
            if (isDesktopAppInstalled()) {
                // phoneDigits is inserted without encoding, so it must already be digits only, as
                // normalizePhone produces.
                desktop.browse(URI("whatsapp://send?phone=$phoneDigits&text=$encoded"))
                true to "app"
            } else {
                // No desktop app — open the chat through wa.me in the browser.
                desktop.browse(URI("https://wa.me/$phoneDigits?text=$encoded"))
                true to "web"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false to (e.localizedMessage ?: e.toString())
        }
    }

    /**
     * Every amount in both messages is formatted here with the receipt's own currency symbol.
     */
    private fun money(r: ReceiptData, v: Double): String =
        CurrencyUtils.formatAmount(v, r.currencySymbol)
}
