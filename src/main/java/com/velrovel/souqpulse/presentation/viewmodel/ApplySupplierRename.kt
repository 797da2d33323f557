/*
 * Saves a supplier edit by checking that the new name is free, renaming the supplier in both
 * stores on the IO dispatcher, and then rewriting the cash payout of each affected purchase. The
 * repository, notify and onDone calls run in the caller's context. onDone gets true only after the
 * payouts, the panel sync and the success notice have all completed.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist a supplier edit: when the name changes, refuse names already in use;
 * then rename the supplier in the local stores off the main thread and move the
 * cash payouts of the affected purchases to the new name. The outcome is
 * reported through [onDone].
 */
internal suspend fun PosViewModel.applySupplierRename(
    book: SupplierBook,
    oldCompany: String,
    to: Supplier,
    onDone: (Boolean) -> Unit
) {
    try {
        var taken = false
        // The check is skipped when the old and new names share a key, because the supplier's own
        // records would match that key and the name would always be reported as taken.
        if (book.key(oldCompany) != book.key(to.company)) {
            taken = withContext(Dispatchers.IO) { isSupplierNameTaken(book, to) }
        }
        if (taken) {
            notify(t(
                "A company with this name already exists",
                "تو\u062C\u062F \u0634\u0631\u0643\u0629 \u0628\u0647\u0630\u0627 \u0627\u0644\u0627\u0633\u0645",
                "এই নামে আরেকটি কোম্পানি আছে"
            ))
            onDone(false); return
        }
        val before = withContext(Dispatchers.IO) { renameSupplierInStores(oldCompany, to) }
        for (p in before) {
            // Only purchases paid in cash with a positive amount have a payout to move, so a
            // purchase with paidNow of 0.0 is skipped.
            if (p.paidFrom == "CASH" && p.paidNow > 0.0) {
                // The payout row is found by its old reason and rewritten with
                // the reason of a copy carrying the new company name.
                repository.changePayout(
                    p.payoutReason,
                    p.paidNow,
                    p.copy(supplierCompany = to.company.trim()).payoutReason
                )
            }
        }
        syncSuppliersToPanel()
        notify(t(
            "Company saved: " + to.company.trim(),
            "تم حفظ الشرك\u0629: " + to.company.trim(),
            "\u0995\u09cb\u09ae\u09cd\u09aa\u09be\u09a8\u09bf \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7: " + to.company.trim()
        ))
        onDone(true)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // Any other failure ends here with false, even one after the stores were renamed, and those
        // store changes are left in place.
        e.printStackTrace()
        notify(
            t("Could not save", "تعذّر الحفظ", "\u09b8\u09c7\u09ad \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf") + ": " +
                e.localizedMessage
        )
        onDone(false)
    }
}
