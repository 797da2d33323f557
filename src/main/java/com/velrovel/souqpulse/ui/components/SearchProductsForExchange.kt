/*
 * Searches products for an exchange by passing the query straight through to
 * searchProductsForExchange.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

private suspend fun PosViewModel.searchProductsForExchange(query: String): List<Product> =
    searchProductsForExchange(query)
