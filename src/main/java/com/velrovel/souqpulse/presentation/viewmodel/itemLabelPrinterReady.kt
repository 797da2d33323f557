package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.LabelPrinter

/** Is the configured label printer ready? */
internal fun itemLabelPrinterReady(settings: PosSettings): Boolean = LabelPrinter.isReady(settings.labelPrinterName)
