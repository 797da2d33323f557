/*
 * Wraps the shared reload of saved quotations in an internal helper.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Quotation

/**
 * Delegates directly and returns whatever quotationTabReload returns.
 */
internal suspend fun reloadQuotationsSaved(saved: MutableState<List<Quotation>>) = quotationTabReload(saved)
