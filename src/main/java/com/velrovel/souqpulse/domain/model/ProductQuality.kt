package com.velrovel.souqpulse.domain.model

/** A grade/quality variant of an item. */
data class ProductQuality(
    val name: String,
    val nameAr: String = "",
    val price: Double,
    val costPrice: Double,
    val stockQuantity: Int
)
