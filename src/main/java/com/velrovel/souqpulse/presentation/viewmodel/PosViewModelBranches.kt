/*
 * Branch work of the view model: the branch this computer sells from, the branch list after the
 * branches tab changed it, and a stock transfer between places.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Makes [branchId] the branch this computer sells from and takes stock from (0 = store). */
fun PosViewModel.switchBranch(branchId: Long) {
    _activeBranchId.value = branchId
    updateSettings(settings.value.copy(computerBranchId = branchId))
}

/** Reads the branch list again after a branch was added, changed or deleted. */
fun PosViewModel.reloadBranches() {
    viewModelScope.launch(Dispatchers.IO) { _branches.value = AuthManager.getBranches() }
}

/**
 * Moves each line's quantity from [from] to [to] (0 = store) and records the transfer. Nothing
 * moves and null comes back when a line asks for more than [from] holds.
 */
suspend fun PosViewModel.transferStock(lines: List<Pair<Product, Int>>, from: Long, to: Long, note: String): BranchTransfer? =
    withContext(Dispatchers.IO) {
        if (from == to || lines.isEmpty()) return@withContext null
        val index = BranchStockCalc.index(repository.getBranchStock().first())
        val plans = lines.map { (p, qty) ->
            val now = repository.getProductById(p.id) ?: return@withContext null
            if (qty <= 0 || qty > BranchStockCalc.stockAt(now, from, index)) return@withContext null
            Triple(now, qty, now.stockQuantity to (index[now.id] ?: emptyMap()))
        }
        plans.forEach { (p, qty, _) ->
            repository.changeBranchStock(p.id, from, -qty)
            repository.changeBranchStock(p.id, to, qty)
        }
        saveBranchTransfer(note, plans, from, to, activeStaffUser?.name.orEmpty())
    }
