/*
 * Enumerates fixed sticker dimensions and derives a readable size label from them.
 */
package com.velrovel.souqpulse.utils

// Sticker / price-tag sizes as widthMm x heightMm, in millimetres.
enum class StickerSize(val widthMm: Double, val heightMm: Double) {
    S_40x30(40.0, 30.0),
    S_56x37(56.0, 37.0),
    S_80x50(80.0, 50.0),
    S_100x50(100.0, 50.0),
    S_100x70(100.0, 70.0),
    S_100x100(100.0, 100.0),
    S_100x150(100.0, 150.0),
    A6(105.0, 148.0);

    /**
     * Whole-millimetre label, e.g. S_56x37 gives "56 × 37 mm"; A6 alone also names its paper
     * format.
     */
    val displayName: String
        get() = if (this == A6) "A6 (105 × 148 mm)"
                else "${widthMm.toInt()} × ${heightMm.toInt()} mm"
}
