/*
 * Writes a branch-transfer PDF by passing the transfers, labels, branch-name lookup and file, plus
 * shopAt(), to BranchTransferPdf.export, and returns that call's result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.utils.BranchTransferPdf
import java.io.File

internal fun PosViewModel.exportBranchTransfersPdfSuccess(
    list: List<BranchTransfer>, periodLabel: String, branchLabel: String,
    branchName: (Long) -> String, file: File
) = BranchTransferPdf.export(list, shopAt(), periodLabel, branchLabel, branchName, file)
