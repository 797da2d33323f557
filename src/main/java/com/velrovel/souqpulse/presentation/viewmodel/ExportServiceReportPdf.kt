/*
 * Runs ServiceReportPdf.export on the IO dispatcher and returns its Boolean result. The caller
 * supplies the target file and the branch and customer name lookups.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.io.File

import com.velrovel.souqpulse.domain.model.ServiceJob
import com.velrovel.souqpulse.utils.ServiceReportPdf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export the given service jobs to a service-report PDF. */
suspend fun PosViewModel.exportServiceReportPdfSuccess(
    jobs: List<ServiceJob>,
    periodLabel: String,
    branchLabel: String,
    branchName: (Long) -> String,
    customerName: (Long?) -> String,
    file: File,
): Boolean = withContext(Dispatchers.IO) {
    // This path sends no notify message and takes no callback, so the caller reports the outcome.
    ServiceReportPdf.export(jobs, shopAt(), periodLabel, branchLabel, branchName, customerName, file)
}
