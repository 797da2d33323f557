/*
 * Builds transfer lines from planned quantities and stores a new transfer between two branches,
 * returning the store's result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.TransferLine
import com.velrovel.souqpulse.utils.BranchTransferStore

fun PosViewModel.saveBranchTransfer(
    note: String,
    plans: List<Triple<Product, Int, Pair<Int, Map<Long, Int>>>>,
    from: Long,
    to: Long,
    by: String
): BranchTransfer {
    // Only product and quantity are used; each plan's third element is ignored and cost is the
    // product's costPrice.
    val lines = plans.map { (p, qty, _) ->
        TransferLine(p.id, p.barcode, p.name, qty, p.costPrice)
    }
    return BranchTransferStore.add(
        BranchTransfer(
            fromBranch = from,
            toBranch = to,
            items = lines,
            by = by,
            note = note.trim()
        )
    )
}
