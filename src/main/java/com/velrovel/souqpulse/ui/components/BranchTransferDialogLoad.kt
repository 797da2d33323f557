package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.BranchTransfers
import com.velrovel.souqpulse.utils.BranchTransferStore

/** The first five transfers for [onlyBranch], for the branch-stock dialog. */
internal fun loadDialogTransfers(onlyBranch: Long?): List<BranchTransfer> =
    BranchTransfers.forBranch(BranchTransferStore.getAll(), onlyBranch).take(5)
