package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.BranchTransfers
import com.velrovel.souqpulse.utils.BranchTransferStore

/** Branch↔branch transfers in the active report window/branch. */
internal fun branchTransfersInPeriod(state: PosUiState) = BranchTransfers.inPeriod(
    BranchTransferStore.getAll(), state.reportFromMillis, state.reportToMillis, state.reportBranchFilter)
