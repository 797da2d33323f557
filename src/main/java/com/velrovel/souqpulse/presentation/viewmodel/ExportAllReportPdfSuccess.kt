/*
 * Writes the all-report PDF by passing the caller's data and labels, plus shopAt(), to
 * AllReportPdf.export, and returns that call's result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.AllReportPdf
import java.io.File

internal fun PosViewModel.exportAllReportPdfSuccess(
    headline: List<Pair<String, String>>, sections: List<AllReportPdf.Section>,
    title: String, periodLabel: String, branchLabel: String, file: File
) = AllReportPdf.export(headline, sections, title, shopAt(), periodLabel, branchLabel, file)
