/*
 * Turns a sale or refund into a UBL-style XML invoice or credit note, stores it as a file in a
 * pending queue, and can later post that queue to a configured HTTP endpoint. buildXml derives all
 * monetary totals from the lines, the discount and the VAT amount, and reads supplier and tax
 * details from PosSettings. enqueue writes that XML under the user's home directory. sendPending
 * walks the pending folder and moves each file into sent or rejected according to the HTTP status.
 * The folders are the only shared state, so pendingCount reflects whatever enqueue and sendPending
 * last left there.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fawtara e-invoicing queue + sender.
 *
 * Builds a UBL-style XML payload for an invoice or credit note, keeps it in a
 * local queue and can send the queue to the endpoint configured in the settings
 * (raw XML POST, optional Bearer token).
 *
 * Storage: ~/.souqpulse/fawtara/{pending,sent,rejected}/<invoiceNo>.xml
 */
object Fawtara {

    /**
     * discount and vat are absolute amounts supplied by the caller; buildXml prints vat as given
     * and never recomputes it from the rate.
     */
    data class Doc(
        val invoiceNo: String,
        val issueDate: String,
        val issueTime: String,
        val lines: List<Line>,
        val discount: Double,
        val vat: Double,
        val isCreditNote: Boolean = false,
        val refInvoiceNo: String = "",  // credit notes: referenced invoice number
        val buyerName: String = ""      // blank = cash customer
    )

    /**
     * A line's amount is quantity times unitPrice, rounded to 3 decimals, so 3 × 0.333 gives
     * 0.999.
     */
    data class Line(val name: String, val quantity: Int, val unitPrice: Double)

    /**
     * Math.round returns a Long, which is divided back into a Double; 1.2345 becomes 1234.5, then
     * 1235, then 1.235.
     */
    private fun roundTo3Decimals(v: Double) = Math.round(v * 1000.0) / 1000.0

    /**
     * Locale.US forces a dot as the decimal separator whatever the JVM default locale is, so 2.5
     * always prints as "2.500".
     */
    private fun formatTo3Decimals(v: Double) = String.format(java.util.Locale.US, "%.3f", v)

    /**
     * Ampersand is replaced first; otherwise the "&" inside the entities added afterwards would be
     * escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The same TaxCategory fragment is used by both the discount AllowanceCharge and the
     * TaxSubtotal, so their category and percent always match.
     */
    private fun taxBlock(catId: String, rateText: String, indent: String): String =
        "${indent}<cac:TaxCategory><cbc:ID>$catId</cbc:ID><cbc:Percent>$rateText</cbc:Percent>" +
                "<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:TaxCategory>\n"

    // ── Payload builder (UBL-style) ──────────────────────────────────────────
    fun buildXml(doc: Doc, s: PosSettings): String {
        // If no currency symbol is configured, "OMR" is used for every currencyID attribute and
        // DocumentCurrencyCode.
        val cur = esc(s.currencySymbol.ifBlank { "OMR" })
        // each line amount rounded to 3 decimals per line
        val lineAmounts = doc.lines.map { roundTo3Decimals(it.quantity * it.unitPrice) }
        val subtotal = roundTo3Decimals(lineAmounts.sum())
        // A discount larger than the subtotal clamps taxable to 0, while the Discount elements
        // still print the full discount.
        val taxable = roundTo3Decimals((subtotal - doc.discount).coerceAtLeast(0.0))
        val total = roundTo3Decimals(taxable + doc.vat)
        // A document that carries VAT uses the configured rate even when enableVat is off;
        // otherwise the rate is 0, which selects category "Z".
        val rate = if (s.enableVat || doc.vat > 0.0) s.vatRatePercent else 0.0
        val catId = if (rate > 0.0) "S" else "Z"
        // Whole rates drop the fraction: 5.0 prints "5", while 5.5 prints "5.5".
        val rateText = if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()
        val root = if (doc.isCreditNote) "CreditNote" else "Invoice"
        // The default namespace follows the root element name, so invoices and credit notes each
        // get their own schema URN.
        val ns = "urn:oasis:names:specification:ubl:schema:xsd:$root-2"
        val sb = StringBuilder()
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        sb.append("""<$root xmlns="$ns" """)
            .append("""xmlns:cac="urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2" """)
            .append("""xmlns:cbc="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2">""").append('\n')
        sb.append("  <cbc:CustomizationID>${esc(s.fawtaraCustomizationId)}</cbc:CustomizationID>\n")
        sb.append("  <cbc:ProfileID>${esc(s.fawtaraProfileId)}</cbc:ProfileID>\n")
        sb.append("  <cbc:ID>${esc(doc.invoiceNo)}</cbc:ID>\n")
        sb.append("  <cbc:IssueDate>${esc(doc.issueDate)}</cbc:IssueDate>\n")
        sb.append("  <cbc:IssueTime>${esc(doc.issueTime)}</cbc:IssueTime>\n")
        // The element name and type code switch together: CreditNoteTypeCode 381 or
        // InvoiceTypeCode 380.
        sb.append("  <cbc:${if (doc.isCreditNote) "CreditNoteTypeCode>381</cbc:CreditNoteTypeCode>" else "InvoiceTypeCode>380</cbc:InvoiceTypeCode>"}\n")
        sb.append("  <cbc:DocumentCurrencyCode>$cur</cbc:DocumentCurrencyCode>\n")
        // A billing reference is written only for credit notes that name the original invoice.
        if (doc.isCreditNote && doc.refInvoiceNo.isNotBlank()) {
            sb.append("  <cac:BillingReference><cac:InvoiceDocumentReference><cbc:ID>${esc(doc.refInvoiceNo)}</cbc:ID>")
                .append("</cac:InvoiceDocumentReference></cac:BillingReference>\n")
        }
        // Supplier (this shop)
        sb.append("  <cac:AccountingSupplierParty><cac:Party>\n")
        sb.append("    <cac:PartyName><cbc:Name>${esc(s.storeNameEn)}</cbc:Name></cac:PartyName>\n")
        sb.append("    <cac:PostalAddress><cbc:CityName>${esc(s.branchLocation)}</cbc:CityName>")
            .append("<cac:Country><cbc:IdentificationCode>OM</cbc:IdentificationCode></cac:Country></cac:PostalAddress>\n")
        sb.append("    <cac:PartyTaxScheme><cbc:CompanyID>${esc(s.storeVatin)}</cbc:CompanyID>")
            .append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:PartyTaxScheme>\n")
        sb.append("    <cac:PartyLegalEntity><cbc:RegistrationName>${esc(s.storeNameEn)}</cbc:RegistrationName>")
            .append("<cbc:CompanyID>${esc(s.storeCrNumber)}</cbc:CompanyID></cac:PartyLegalEntity>\n")
        sb.append("  </cac:Party></cac:AccountingSupplierParty>\n")
        // Customer
        sb.append("  <cac:AccountingCustomerParty><cac:Party><cac:PartyLegalEntity><cbc:RegistrationName>")
            .append(esc(doc.buyerName.ifBlank { "Cash customer" }))
            .append("</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party></cac:AccountingCustomerParty>\n")
        // Zero or negative discounts produce neither an AllowanceCharge nor an
        // AllowanceTotalAmount.
        if (doc.discount > 0) {
            sb.append("  <cac:AllowanceCharge><cbc:ChargeIndicator>false</cbc:ChargeIndicator>")
                .append("<cbc:AllowanceChargeReason>Discount</cbc:AllowanceChargeReason>")
                .append("<cbc:Amount currencyID=\"$cur\">${formatTo3Decimals(doc.discount)}</cbc:Amount>\n")
                .append(taxBlock(catId, rateText, "    "))
                .append("  </cac:AllowanceCharge>\n")
        }
        // Both TaxAmount elements carry doc.vat, so they stay consistent with each other even if
        // it differs from taxable × rate.
        sb.append("  <cac:TaxTotal><cbc:TaxAmount currencyID=\"$cur\">${formatTo3Decimals(doc.vat)}</cbc:TaxAmount>\n")
        sb.append("    <cac:TaxSubtotal><cbc:TaxableAmount currencyID=\"$cur\">${formatTo3Decimals(taxable)}</cbc:TaxableAmount>")
            .append("<cbc:TaxAmount currencyID=\"$cur\">${formatTo3Decimals(doc.vat)}</cbc:TaxAmount>\n")
            .append(taxBlock(catId, rateText, "      "))
            .append("    </cac:TaxSubtotal>\n  </cac:TaxTotal>\n")
        sb.append("  <cac:LegalMonetaryTotal>\n")
        sb.append("    <cbc:LineExtensionAmount currencyID=\"$cur\">${formatTo3Decimals(subtotal)}</cbc:LineExtensionAmount>\n")
        sb.append("    <cbc:TaxExclusiveAmount currencyID=\"$cur\">${formatTo3Decimals(taxable)}</cbc:TaxExclusiveAmount>\n")
        sb.append("    <cbc:TaxInclusiveAmount currencyID=\"$cur\">${formatTo3Decimals(total)}</cbc:TaxInclusiveAmount>\n")
        if (doc.discount > 0) sb.append("    <cbc:AllowanceTotalAmount currencyID=\"$cur\">${formatTo3Decimals(doc.discount)}</cbc:AllowanceTotalAmount>\n")
        sb.append("    <cbc:PayableAmount currencyID=\"$cur\">${formatTo3Decimals(total)}</cbc:PayableAmount>\n")
        sb.append("  </cac:LegalMonetaryTotal>\n")
        // Line and quantity element names follow the document type, and line IDs start at 1.
        val lineTag = if (doc.isCreditNote) "CreditNoteLine" else "InvoiceLine"
        val qtyTag = if (doc.isCreditNote) "CreditedQuantity" else "InvoicedQuantity"
        doc.lines.forEachIndexed { i, l ->
            sb.append("  <cac:$lineTag>\n    <cbc:ID>${i + 1}</cbc:ID>\n")
            sb.append("    <cbc:$qtyTag unitCode=\"C62\">${l.quantity}</cbc:$qtyTag>\n")
            // lineAmounts shares its index with doc.lines, so each line prints the same rounded
            // value that went into the subtotal.
            sb.append("    <cbc:LineExtensionAmount currencyID=\"$cur\">${formatTo3Decimals(lineAmounts[i])}</cbc:LineExtensionAmount>\n")
            sb.append("    <cac:Item><cbc:Name>${esc(l.name)}</cbc:Name>")
                .append("<cac:ClassifiedTaxCategory><cbc:ID>$catId</cbc:ID><cbc:Percent>$rateText</cbc:Percent>")
                .append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:ClassifiedTaxCategory></cac:Item>\n")
            sb.append("    <cac:Price><cbc:PriceAmount currencyID=\"$cur\">${formatTo3Decimals(l.unitPrice)}</cbc:PriceAmount></cac:Price>\n")
            sb.append("  </cac:$lineTag>\n")
        }
        sb.append("</$root>\n")
        return sb.toString()
    }

    // ── Queue storage ────────────────────────────────────────────────────────
    private fun dir(name: String): File =
        File(File(File(System.getProperty("user.home"), ".souqpulse"), "fawtara"), name).apply { mkdirs() }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, so
     * "INV/17 A" maps to "INV_17_A". Distinct numbers can therefore share one file name.
     */
    private fun safeName(invoiceNo: String) = invoiceNo.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Write the XML to the pending queue. */
    fun enqueue(doc: Doc, s: PosSettings): File {
        // writeText replaces an existing file, so re-enqueueing the same invoice number overwrites
        // the earlier pending XML.
        val f = File(dir("pending"), "${safeName(doc.invoiceNo)}.xml")
        f.writeText(buildXml(doc, s), Charsets.UTF_8)
        return f
    }

    /**
     * A null listing counts as zero pending files.
     */
    fun pendingCount(): Int = dir("pending").listFiles { f -> f.extension == "xml" }?.size ?: 0

    data class SendReport(val sent: Int, val rejected: Int, val waiting: Int, val lastError: String = "")

    /**
     * Send everything in pending/ (oldest first) to the configured endpoint.
     * Does nothing unless fawtaraOn is set and a URL is configured.
     * A 2xx moves the file to sent/; a 4xx moves it to rejected/ with the
     * response saved next to it; any other status or a failed post stops the
     * run and leaves the file in pending/.
     */
    fun sendPending(
        s: PosSettings,
        post: (url: String, token: String, xml: String) -> Pair<Int, String> = ::httpPost,
    ): SendReport {
        /**
         * When sending is off or no URL is set, nothing is read or moved, and waiting reports the
         * current queue size.
         */
        if (!s.fawtaraOn || s.fawtaraApiUrl.isBlank()) return SendReport(0, 0, pendingCount())
        var sent = 0; var rejected = 0; var err = ""
        /**
         * Files are sent oldest-modified first; a null directory listing yields an empty loop.
         */
        for (f in dir("pending").listFiles { x -> x.extension == "xml" }?.sortedBy { it.lastModified() } ?: emptyList()) {
            // A thrown exception ends the whole run at once and leaves the current file and
            // everything after it in pending.
            val (code, body) = try {
                post(s.fawtaraApiUrl, s.fawtaraToken, f.readText(Charsets.UTF_8))
            } catch (e: Exception) {                 // post failed — keep in pending, stop
                err = e.message ?: e.javaClass.simpleName
                return SendReport(sent, rejected, pendingCount(), err)
            }
            when {
                code in 200..299 -> {
                    // The file is copied before it is deleted, so it never exists only in memory;
                    // an earlier sent file with the same name is overwritten.
                    f.copyTo(File(dir("sent"), f.name), overwrite = true); f.delete(); sent++
                }
                // A 4xx parks the file together with a .txt holding the status and response body,
                // and the loop continues with the next file.
                code in 400..499 -> {
                    // rejected by the endpoint — park with the response for review
                    File(dir("rejected"), f.name.removeSuffix(".xml") + ".txt")
                        .writeText("HTTP $code\n$body", Charsets.UTF_8)
                    f.copyTo(File(dir("rejected"), f.name), overwrite = true); f.delete()
                    rejected++; err = "HTTP $code"
                }
                else -> {                           // any other status — keep in pending, stop
                    // Every status other than 2xx or 4xx halts the run, including 3xx and 5xx.
                    err = "HTTP $code"; return SendReport(sent, rejected, pendingCount(), err)
                }
            }
        }
        /**
         * err still holds the last 4xx status even if later files were sent successfully.
         */
        return SendReport(sent, rejected, pendingCount(), err)
    }

    private fun httpPost(url: String, token: String, xml: String): Pair<Int, String> {
        // Timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        // The UTF-8 bytes match the charset declared in Content-Type.
        c.outputStream.use { it.write(xml.toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // For statuses of 400 and above, HttpURLConnection exposes the body through errorStream,
        // which can be null; a null stream yields an empty body.
        val body = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
        // The body is cut to 2000 characters before it is returned, which bounds what the rejected
        // .txt file holds.
        return code to body.take(2000)
    }
}
