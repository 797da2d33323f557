package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.utils.BranchTransferStore

/** The complete (unfiltered) transfer history, used by the transfer report. */
internal fun loadAllTransfers(): List<BranchTransfer> = BranchTransferStore.getAll()
