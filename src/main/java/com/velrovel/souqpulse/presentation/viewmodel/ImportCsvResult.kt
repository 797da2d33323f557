/*
 * Runs CsvUtils' detailed product import on a file and returns its result unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CsvUtils
import java.io.File

internal fun PosViewModel.importCsvResult(file: File): CsvUtils.CsvImportResult = 
    CsvUtils.importProductsFromCsvDetailed(file)
