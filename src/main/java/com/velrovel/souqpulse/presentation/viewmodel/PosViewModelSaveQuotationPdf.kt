package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.utils.QuotationPdf
import java.io.File

/**
 * Render a stored quotation to its PDF file, using the current shop.
 */
suspend fun PosViewModel.saveQuotationPdf(stored: Quotation): File? =
    QuotationPdf.export(stored, shopAt())
