/*
 * Turns the rental screens' loaded data into lookups and invoice actions. It holds one snapshot of
 * items, customers, rentals, costs and sales, a fixed "now", the POS settings, and callbacks back
 * to the screen for navigation, reload, messages and the cart. Several methods build a
 * RentInvoiceData from settings and rentals. printInvoice, whatsAppInvoice and openInvoicePdf then
 * render it on Dispatchers.IO inside the given scope. Every outcome goes back through say, so the
 * screen only shows a message. The getters at the end recompute on each call from the snapshot
 * lists, so a new RentCtx is needed to see reloaded data.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.RentCost
import com.velrovel.souqpulse.domain.model.RentCustomer
import com.velrovel.souqpulse.domain.model.RentItem
import com.velrovel.souqpulse.domain.model.RentSale
import com.velrovel.souqpulse.domain.model.Rental
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.PackageFeatures
import com.velrovel.souqpulse.utils.RentInvoice
import com.velrovel.souqpulse.utils.RentInvoiceData
import com.velrovel.souqpulse.utils.RentInvoiceLine
import com.velrovel.souqpulse.utils.StoreLogo
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.awt.Desktop
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The shared state + helpers the rental screens read. */
internal class RentCtx(
    val currency: String,
    val items: List<RentItem>,
    val customers: List<RentCustomer>,
    val rentals: List<Rental>,
    val costs: List<RentCost>,
    val sales: List<RentSale>,
    val now: Long,
    val nav: (RPage, Long?) -> Unit,
    val reload: () -> Unit,
    val say: (String?) -> Unit,
    val askReturn: (Rental) -> Unit,
    val scope: CoroutineScope,
    val settings: PosSettings,
    val saveSettings: (PosSettings) -> Unit,
    val openInvoice: (Rental) -> Unit,
    val quickItem: Long,
    val quickPhone: String,
    val setQuick: (Long, String) -> Unit,
    val rentWith: (Long, Long) -> Unit,
    val rentItemPre: Long,
    val cart: SnapshotStateList<CartLine>,
    val cartCust: Long,
    val setCartCust: (Long?) -> Unit,
) {
    /** Bill the rentals just made for [cu]: print and/or send on WhatsApp as the settings say,
     *  otherwise open the invoice of the first rental. */
    fun finishBill(made: List<Rental>, cu: RentCustomer, forceWhatsApp: Boolean) {
        // Reads settings once, so both the print and WhatsApp branches below use the same values.
        val s = settings
        // One invoice line per rental made. With qty 3 the name is "Name × 3". detail joins only the
        // non-blank code and plate with " · ". Rates use Locale.US with three decimals, so 1.5
        // becomes "1.500/h". An unknown item gives an empty name and 0.000 rates.
        val lines = made.map { r ->
            val i = item(r.itemId)
            RentInvoiceLine(
                name = (i?.name ?: "") + if (r.qty > 1) " × ${r.qty}" else "",
                detail = listOfNotNull(i?.code?.takeIf(String::isNotBlank), i?.plate?.takeIf(String::isNotBlank))
                    .joinToString(" · "),
                rate = "%.3f/h · %.3f/d".format(Locale.US, i?.hourRate ?: 0.0, i?.dayRate ?: 0.0),
                amount = r.rent, deposit = r.deposit,
            )
        }
        // made must not be empty, because first() throws NoSuchElementException on an empty list.
        // The number, dates, pay method and note come from this first rental, while the money
        // totals below add up all of made.
        val first = made.first()
        // issuedMs uses the wall clock here, whereas invoiceData uses the context's fixed now. The
        // default four terms are used only when rentTerms is blank.
        val data = RentInvoiceData(
            shopName = s.storeNameEn, shopNameAr = s.storeNameAr,
            phone = s.storePhoneNumber, vatin = s.storeVatin, cr = s.storeCrNumber,
            logo = StoreLogo.load(s.storeLogoPath), currency = s.currencySymbol,
            number = first.number, issuedMs = System.currentTimeMillis(), startMs = first.startMs,
            dueMs = first.dueMs, customer = cu, lines = lines,
            rent = made.sumOf { it.rent }, discount = made.sumOf { it.discount },
            vat = made.sumOf { it.vat }, deposit = made.sumOf { it.deposit },
            paid = made.sumOf { it.paid }, payMethod = first.payMethod, note = first.note,
            terms = s.rentTerms.ifBlank {
                "1. The item is returned clean and in the same condition.\n2. Late return is charged 1.5 × the hourly rate for every extra hour.\n3. Damage or loss is paid by the customer.\n4. The deposit is given back after the item is checked."
            },
        )
        // A null phone turns off WhatsApp sending completely, even when forceWhatsApp is true.
        val phone = WhatsAppSender.normalizePhone(cu.phone, s.whatsappCountryCode)
        // && binds tighter than ||, so forceWhatsApp alone is enough. Otherwise WhatsApp must be
        // enabled, the package must allow "whatsapp", and either auto-WhatsApp is on or auto-print
        // is off. For example, with auto-print on and auto-WhatsApp off, nothing is sent unless
        // forced.
        val waOk = phone != null && (forceWhatsApp || s.whatsappEnabled &&
            PackageFeatures.allows("whatsapp") && (s.rentAutoWhatsApp || !s.rentAutoPrint))
        // Printing runs off the UI thread. The printer's result message is passed to say, with
        // success and failure worded differently.
        if (s.rentAutoPrint) {
            scope.launch(Dispatchers.IO) {
                val (ok, msg) = RentInvoice.print(
                    data, s.rentInvoiceDesign, s.rentInvoicePaper, s.selectedPrinterName)
                say(if (ok) rt("Invoice printed on", "تمت الطباعة على", "ইনভয়েস প্রিন্ট হয়েছে") + " $msg"
                    else rt("Could not print", "تعذّرت الطباعة", "প্রিন্ট হয়নি") + ": $msg")
            }
        }
        // phone != null is tested again so the smart cast to String holds inside the launched
        // lambda.
        if (waOk && phone != null) {
            scope.launch(Dispatchers.IO) {
                val pdf = RentInvoice.createPdf(data, s.rentInvoiceDesign, s.rentInvoicePaper)
                // A null PDF ends only this coroutine, and any print job already launched
                // continues.
                if (pdf == null) { say(rt("Could not make the PDF", "تعذّر إنشاء PDF",
                    "PDF বানানো যায়নি")); return@launch }
                val res = WhatsAppSender.sendPdf(phone, pdf)
                // A WhatsApp that opened but did not auto-attach tells the user to paste the PDF
                // with Ctrl+V.
                say(when {
                    !res.opened -> rt("Could not open WhatsApp", "تعذّر فتح واتساب",
                        "WhatsApp খোলা যায়নি")
                    res.autoAttach -> "WhatsApp +$phone: " + rt("invoice PDF attached — press Enter to send",
                        "تم إرفاق PDF — اضغط Enter", "ইনভয়েস PDF যোগ হয়েছে — Enter চাপুন")
                    else -> "WhatsApp +$phone: " + rt("Ctrl+V to attach the invoice PDF, then Send",
                        "Ctrl+V لإرفاق PDF ثم إرسال", "Ctrl+V দিয়ে ইনভয়েস PDF যোগ করে Send চাপুন")
                })
            }
        }
        // When the bill is neither printed nor sent, the first rental's invoice opens as the
        // fallback, so the user always gets some output.
        if (!s.rentAutoPrint && !waOk) openInvoice(first)
    }

    /**
     * Uses the context's currency, not settings.currencySymbol, which the invoices use.
     */
    fun money(v: Double) = CurrencyUtils.formatAmount(v, currency)

    // ── Print / WhatsApp ───────────────────────────────────────────────────
    /** Build the invoice data for one rental — its whole bill (all rentals with the same start
     *  and customer) with the store info and terms from the settings. */
    fun invoiceData(r: Rental): RentInvoiceData {
        // A bill is every rental with the same customer and the same start time. If r is not in
        // rentals, the bill is r alone. Sorting by id makes the invoice number come from the
        // lowest-id rental.
        val bill = rentals.filter { it.customerId == r.customerId && it.startMs == r.startMs }
            .ifEmpty { listOf(r) }.sortedBy { it.id }
        val lines = bill.map {
            val i = item(it.itemId)
            RentInvoiceLine(
                name = (i?.name ?: "") + if (it.qty > 1) " × ${it.qty}" else "",
                detail = listOfNotNull(i?.code?.takeIf(String::isNotBlank), i?.plate?.takeIf(String::isNotBlank))
                    .joinToString(" · "),
                rate = "%.3f/h · %.3f/d".format(Locale.US, i?.hourRate ?: 0.0, i?.dayRate ?: 0.0),
                amount = it.rent, deposit = it.deposit,
            )
        }
        // The dates, pay method and note come from r, not from the first rental of the bill. An
        // unknown customer is replaced by a default RentCustomer(), so data.customer is never
        // null.
        return RentInvoiceData(
            shopName = settings.storeNameEn, shopNameAr = settings.storeNameAr,
            phone = settings.storePhoneNumber, vatin = settings.storeVatin, cr = settings.storeCrNumber,
            logo = StoreLogo.load(settings.storeLogoPath), currency = settings.currencySymbol,
            number = bill.first().number, issuedMs = now, startMs = r.startMs, dueMs = r.dueMs,
            customer = cust(r.customerId) ?: RentCustomer(), lines = lines,
            rent = bill.sumOf { it.rent }, discount = bill.sumOf { it.discount },
            vat = bill.sumOf { it.vat }, deposit = bill.sumOf { it.deposit },
            paid = bill.sumOf { it.paid }, payMethod = r.payMethod, note = r.note,
            terms = settings.rentTerms.ifBlank {
                "1. The item is returned clean and in the same condition.\n2. Late return is charged 1.5 × the hourly rate for every extra hour.\n3. Damage or loss is paid by the customer.\n4. The deposit is given back after the item is checked."
            },
        )
    }

    /** Print a bill on the selected printer with the configured design & paper. */
    fun printInvoice(r: Rental) {
        // The data is built on the caller's thread before launching, so only the printing itself
        // runs on IO.
        val data = invoiceData(r)
        scope.launch(Dispatchers.IO) {
            val (ok, msg) = RentInvoice.print(
                data, settings.rentInvoiceDesign, settings.rentInvoicePaper, settings.selectedPrinterName)
            say(if (ok) rt("Invoice printed on", "تمت الطباعة على", "ইনভয়েস প্রিন্ট হয়েছে") + " $msg"
                else rt("Could not print", "تعذّرت الطباعة", "প্রিন্ট হয়নি") + ": $msg")
        }
    }

    /** Send the bill's PDF to the customer on WhatsApp. */
    fun whatsAppInvoice(r: Rental) {
        val data = invoiceData(r)
        scope.launch(Dispatchers.IO) {
            // The phone is checked inside the coroutine, so a missing number is reported through
            // say after launch rather than by returning early.
            val phone = WhatsAppSender.normalizePhone(data.customer.phone, settings.whatsappCountryCode)
            if (phone == null) { say(rt("The customer has no valid phone number",
                "لا يوجد رقم هاتف صالح", "কাস্টমারের সঠিক ফোন নম্বর নেই")); return@launch }
            // The PDF is made only after the phone passes, so no file is created for a customer
            // who cannot be reached.
            val pdf = RentInvoice.createPdf(data, settings.rentInvoiceDesign, settings.rentInvoicePaper)
            if (pdf == null) { say(rt("Could not make the PDF", "تعذّر إنشاء PDF",
                "PDF বানানো যায়নি")); return@launch }
            val res = WhatsAppSender.sendPdf(phone, pdf)
            say(when {
                !res.opened -> rt("Could not open WhatsApp", "تعذّر فتح واتساب",
                    "WhatsApp খোলা যায়নি")
                res.autoAttach -> "WhatsApp +$phone: " + rt("invoice PDF attached — press Enter to send",
                    "تم إرفاق PDF — اضغط Enter", "ইনভয়েস PDF যোগ হয়েছে — Enter চাপুন")
                else -> "WhatsApp +$phone: " + rt("Ctrl+V to attach the invoice PDF, then Send",
                    "Ctrl+V لإرفاق PDF ثم إرسال", "Ctrl+V দিয়ে ইনভয়েস PDF যোগ করে Send চাপুন")
            })
        }
    }

    /** Open the bill's PDF; shows its path if it can't be opened. */
    fun openInvoicePdf(r: Rental) {
        val data = invoiceData(r)
        scope.launch(Dispatchers.IO) {
            val pdf = RentInvoice.createPdf(data, settings.rentInvoiceDesign, settings.rentInvoicePaper)
            if (pdf == null) { say(rt("Could not make the PDF", "تعذّر إنشاء PDF",
                "PDF বানানো যায়নি")); return@launch }
            // When no desktop handler can open the file, the absolute path is shown instead so the
            // user can find it.
            runCatching { Desktop.getDesktop().open(pdf) }
                .onFailure { say(pdf.absolutePath) }
        }
    }

    /** Items for rent and items for sale. */
    val rentItems get() = items.filter { !it.forSale }
    val saleItems get() = items.filter { it.forSale }

    /**
     * Lookups are linear scans and return null when the id is not found.
     */
    fun item(id: Long) = items.find { it.id == id }
    fun cust(id: Long) = customers.find { it.id == id }
    /**
     * Closed rentals are sorted newest-returned first.
     */
    val open get() = rentals.filter { it.isOpen }
    val closed get() = rentals.filter { !it.isOpen }.sortedByDescending { it.returnedMs }
    /**
     * If one item has several open rentals, this returns only the first one in list order.
     */
    fun openOf(itemId: Long) = open.find { it.itemId == itemId }
    /** Units of an item currently out. */
    fun outQty(itemId: Long) = open.filter { it.itemId == itemId }.sumOf { it.qty }
    /** Units of an item not rented out. */
    fun availQty(item: RentItem) = (item.units - outQty(item.id)).coerceAtLeast(0)
    /** 0 = available, 1 = rented, 2 = overdue. */
    fun state(itemId: Long): Int {
        // An item with no open rental is available.
        val rs = open.filter { it.itemId == itemId }; if (rs.isEmpty()) return 0
        val item = item(itemId)
        // An item with units still in stock counts as available.
        if (item != null && availQty(item) > 0) return 0
        // Overdue wins if any open rental was due before now. For example, due 10:00 with now at
        // 11:00 gives 2, even when other rentals of the same item are still on time.
        return if (rs.any { it.dueMs < now }) 2 else 1
    }
    /**
     * An open rental counts what has been paid so far beyond its deposit, up to its rent. A closed
     * one counts its rent plus its late fee, and the deposit is never included.
     */
    fun earned(itemId: Long) = rentals.filter { it.itemId == itemId }.sumOf {
        if (it.isOpen) (it.paid - it.deposit).coerceIn(0.0, it.rent) else it.rent + it.lateFee
    }
    /**
     * Adds every cost recorded against the item.
     */
    fun spent(itemId: Long) = costs.filter { it.itemId == itemId }.sumOf { it.amount }
}
