package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product

/** True iff the cart has a *new* line for [scaleProduct] (id not in [before]). */
fun matchesScaledLine(st: PosUiState, scaleProduct: Product, before: Set<Long>): Boolean =
    st.cartItems.any { it.product.id == scaleProduct.id && it.id !in before }
