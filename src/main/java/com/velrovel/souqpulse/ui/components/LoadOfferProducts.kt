/*
 * Loads the product list used for offers by delegating to allProductsForOffers.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun PosViewModel.loadOfferProducts(): List<Product> = allProductsForOffers()
