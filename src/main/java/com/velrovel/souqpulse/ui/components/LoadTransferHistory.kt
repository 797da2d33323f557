package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.BranchTransfers
import com.velrovel.souqpulse.utils.BranchTransferStore

/** Transfer history from BranchTransferStore, filtered for [onlyBranch]
 *  by BranchTransfers.forBranch. */
internal fun loadTransferHistory(onlyBranch: Long?): List<BranchTransfer> =
    BranchTransfers.forBranch(BranchTransferStore.getAll(), onlyBranch)
