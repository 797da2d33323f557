/*
 * Deletes one supplier entry in four steps: it looks the entry up on the IO dispatcher, removes it
 * through the view model, syncs the catalog and suppliers, and then shows a notice and reports the
 * outcome to onDone.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete ONE supplier payment or return (by [id]) from a supplier's account. [kind] "return"
 *  selects a return, anything else a payment; [onDone] gets false if the entry is missing or
 *  the delete fails. */
internal suspend fun PosViewModel.deleteSupplierEntryWork(kind: String, id: Long, onDone: (Boolean) -> Unit) {
    try {
        val ok = if (kind == "return") {
            // Only the lookup is moved to Dispatchers.IO. The removal runs in the caller's
            // context.
            val r = withContext(Dispatchers.IO) { findSupplierReturn(id) }
            // An unknown id is not treated as an exception. It gives false, so no sync runs and
            // the failure notice is shown.
            if (r == null) {
                false
            } else {
                removeSupplierReturn(r)
                true
            }
        } else {
            val p = withContext(Dispatchers.IO) { findSupplierPayment(id) }
            if (p == null) {
                false
            } else {
                removeSupplierPayment(p)
                true
            }
        }
        if (ok) {
            triggerAutoCatalogSync()
            syncSuppliersToPanel()
        }
        notify(
            if (ok) t(
                "Deleted from the supplier's account",
                "\u062d\u064f\u0630\u0641 \u0645\u0646 \u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u0648\u0631\u062f",
                "\u09b8\u09be\u09aa\u09cd\u09b2\u09be\u09af\u09bc\u09be\u09b0\u09c7\u09b0 \u09b9\u09bf\u09b8\u09be\u09ac \u09a5\u09c7\u0995\u09c7 \u09ae\u09c1\u099b\u09c7 \u0997\u09c7\u099b\u09c7"
            ) else t(
                "Could not delete",
                "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062d\u0630\u0641",
                "\u09ae\u09cb\u099b\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf"
            )
        )
        // On the normal path, onDone is called after the notice has been posted.
        onDone(ok)
    } catch (e: Throwable) {
        // Any Throwable from the lookup, the removal or the sync calls ends up here.
        e.printStackTrace()
        notify(
            t(
                "Could not delete",
                "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062d\u0630\u0641",
                "\u09ae\u09cb\u099b\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf"
            ) + ": " + e.localizedMessage
        )
        // The caller still gets false when an exception cuts the normal path short.
        onDone(false)
    }
}
