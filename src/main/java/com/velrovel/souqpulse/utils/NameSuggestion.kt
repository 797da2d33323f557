package com.velrovel.souqpulse.utils

/**
 * A product-name suggestion; [fromShop] marks whether it comes from the shop.
 */
data class NameSuggestion(val name: String, val fromShop: Boolean)
