package com.velrovel.souqpulse.domain.model

/** One product row inside an [Offer]. */
data class OfferLine(
    val productId: Long,
    val barcode: String,
    val name: String,
    val nameAr: String = "",
    val oldPrice: Double,
    val offerPrice: Double
)
