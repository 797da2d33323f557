/*
 * Suspending PosViewModel extension that writes products as CSV to the chosen file through
 * CsvUtils and returns its Boolean result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.CsvUtils

import java.io.File

suspend fun PosViewModel.writeInventoryCsv(products: List<Product>, file: File): Boolean =
        CsvUtils.exportProductsToCsv(products, file)
