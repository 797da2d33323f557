/*
 * Writes the given filtered transactions to a CSV file through CsvUtils and returns its success
 * flag.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CsvUtils

import java.io.File

internal fun exportSalesReportCsvSuccess(
    currentFiltered: List<Transaction>,
    file: File
): Boolean {
    return CsvUtils.exportSalesToCsv(currentFiltered, file)
}
