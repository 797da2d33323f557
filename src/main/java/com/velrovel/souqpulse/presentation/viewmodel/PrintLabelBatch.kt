/*
 * Sends a batch's labels and options to LabelPrinter, using the size key from settings (through
 * LabelSize.fromKey) and the preferred printer name, and returns its result pair unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.LabelBatch
import com.velrovel.souqpulse.utils.LabelPrinter
import com.velrovel.souqpulse.utils.LabelSize

internal suspend fun printLabelBatch(batch: LabelBatch, s: PosSettings): Pair<Boolean, String> =
    LabelPrinter.print(
        labels = batch.labels,
        opts = batch.options,
        size = LabelSize.fromKey(s.labelSize),
        printerName = s.labelPrinterName,
    )
