/*
 * Creates a fresh empty file in the default temp directory for a CSV export.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.io.File

suspend fun PosViewModel.createExportCsvTempFile(): File =
        File.createTempFile("inventory_export", ".csv")
