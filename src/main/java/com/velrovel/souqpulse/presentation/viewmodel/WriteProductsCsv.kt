/*
 * Writes the given products to the temp file as CSV through CsvUtils and returns its Boolean
 * result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.CsvUtils

import java.io.File

fun writeProductsCsv(products: List<Product>, tempFile: File): Boolean =
        CsvUtils.exportProductsToCsv(products, tempFile)
