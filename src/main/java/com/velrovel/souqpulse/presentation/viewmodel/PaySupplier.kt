/*
 * Records a payment to a supplier only after checking it against what is still owed, either on one
 * purchase or on the whole supplier balance. The owed figure and the save both run on the IO
 * dispatcher, and a rejected amount returns before anything is written. After a save, cash
 * payments add a drawer cash-out, the supplier panel is refreshed, the user is told, and a payment
 * card is built for the WhatsApp flow.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.SupplierCard
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settle supplier money.
 *
 * * **Bill-bound** (`purchaseId` ≠ 0): paying more than that recorded
 *   purchase still needs is rejected outright.
 * * **Debt-bound** (`0`): paying more than the supplier is owed is
 *   rejected.
 *
 * A cash payment also writes a paired supplier cash-out so the drawer
 * tallies; its note carries the bill number so the statement shows
 * which invoice was settled. [onDone] reports whether the payment was saved.
 */
suspend fun PosViewModel.paySupplier(
    clean: Double,
    purchaseId: Long,
    note: String,
    paidFrom: String,
    company: String,
    onDone: (Boolean) -> Unit
) {
    var saved = false
    var reported = false
    try {
        // Over-payment guard, read on the IO dispatcher.
        val owed = withContext(Dispatchers.IO) { supplierOwed(purchaseId, company) }
        // The 0.0005 margin absorbs floating-point drift: with 100.0 owed, 100.0004 passes but
        // 100.001 is rejected.
        if (clean > owed + 0.0005) {
            notify(
                if (purchaseId != 0L)
                    t("More than this bill still needs","أكثر من المتبقي على هذه الفاتورة","\u098f\u0987 \u09ac\u09bf\u09b2\u09c7\u09b0 \u09ac\u09be\u0995\u09bf\u09b0 \u099a\u09c7\u09af\u09bc\u09c7 \u09ac\u09c7\u09b6\u09bf")
                else
                    t("More than you owe this supplier","أكثر من المبلغ المستحق للمورد","\u09b8\u09be\u09aa\u09cd\u09b2\u09be\u09af\u09bc\u09be\u09b0\u09c7\u09b0 \u09aa\u09be\u0993\u09a8\u09be\u09b0 \u099a\u09c7\u09af\u09bc\u09c7 \u09ac\u09c7\u09b6\u09bf")
            )
            onDone(false)
            return
        }

        // Uses the active staff member's name unless it is null or blank, else the cashier name
        // from settings.
        val by = _activeStaffUser.value?.name?.takeIf { it.isNotBlank() } ?: _settings.value.cashierName

        // Ledger note: self-describing — "PUR #00007" visible in the
        // statement, followed by the trimmed note.
        val billTag = if (purchaseId != 0L)
            "PUR #" + String.format(Locale.US, "%05d", purchaseId) else ""
        // Blank parts are dropped. For example, purchase 7 with note " net 30 " gives "PUR #00007
        // · net 30", and purchase 0 with a blank note gives "". Locale.US keeps Western digits
        // whatever the device locale.
        val ledgerNote = listOf(billTag, note.trim()).filter { it.isNotBlank() }.joinToString(" · ")

        withContext(Dispatchers.IO) {
            recordSupplierPayment(
                company = company,
                amount = clean,
                paymentMethod = paidFrom,
                note = note,
                user = by,
                purchaseRef = purchaseId,
                ledgerNote = ledgerNote
            )
        }
        saved = true
        // Only the exact string "CASH" writes a drawer cash-out. Other methods are recorded
        // without touching the drawer.
        if (paidFrom == "CASH") {
            // For example, company "Al Noor " with purchase 7 gives the label "Al Noor · PUR
            // #00007".
            val label = company.trim() + if (ledgerNote.isNotBlank()) " · $ledgerNote" else ""
            supplierCashOut(clean, "Supplier payment: $label")
        }
        syncSuppliersToPanel()
        notify(t("Paid to $company: ","تم الدفع إلى $company: ","$company-\u0995\u09c7 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7: ") + CurrencyUtils.formatAmount(clean, _settings.value.currencySymbol))
        // Success is reported before the WhatsApp card is built.
        reported = true
        onDone(true)
        // Supplier card for the WhatsApp message, built with the balance
        // resolved for the supplier.
        whatsAppSupplier("", company) { balance ->
            SupplierCard.forPayment(
                shop = baseReceipt(_settings.value),
                company = company.trim(),
                amount = clean,
                paidFrom = paidFrom,
                note = ledgerNote,
                balance = balance
            )
        }
    } catch (e: Exception) {
        // Any exception from the guard or save ends here with its localized message; once the
        // payment is saved, a later exception is only logged and success is reported once.
        e.printStackTrace()
        if (saved) {
            if (!reported) onDone(true)
            return
        }
        notify(t("Payment could not be saved","تعذّر حفظ الدفعة","\u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf") + ": " + e.localizedMessage)
        onDone(false)
    }
}
