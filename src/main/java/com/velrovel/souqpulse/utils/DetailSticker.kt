package com.velrovel.souqpulse.utils

/**
 * Payload for a product detail sticker. [design] is the sticker template;
 * [showPrice]/[showStoreName] switch the price and store name blocks on or off.
 */
data class DetailSticker(
    val title: String,
    val details: List<Pair<String, String>>,
    val barcode: String,
    val priceText: String,
    val storeName: String,
    val design: StickerDesign,
    val showPrice: Boolean,
    val showStoreName: Boolean,
)
