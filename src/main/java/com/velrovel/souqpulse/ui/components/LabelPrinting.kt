package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.LabelContent
import com.velrovel.souqpulse.utils.LabelOptions
import com.velrovel.souqpulse.utils.LabelPrinter
import com.velrovel.souqpulse.utils.LabelSize

/**
 * Sends [labels] to the label printer named in [settings] and returns the
 * printer's (ok, message) result.
 */
suspend fun printLabels(
    labels: List<LabelContent>,
    options: LabelOptions,
    size: LabelSize,
    settings: PosSettings,
): Pair<Boolean, String> = LabelPrinter.print(labels, options, size, settings.labelPrinterName)
