/*
 * Defines printable label sizes in millimetres, with a display string for each and a lookup from a
 * stored name.
 */
package com.velrovel.souqpulse.utils

/**
 * The set of barcode label sizes the printing flow supports.
 *
 * Labels are either single stickers of the given size or an A4 sheet of stickers.
 */
enum class LabelSize(
    val widthMm: Double,
    val heightMm: Double,
    val isSheet: Boolean = false
) {
    LABEL_50x30(50.0, 30.0),
    LABEL_40x30(40.0, 30.0),
    LABEL_40x25(40.0, 25.0),
    LABEL_38x25(38.0, 25.0),
    LABEL_60x40(60.0, 40.0),
    LABEL_56x37(56.0, 37.0),

    /** An A4 sheet of stickers (3 wide × 8 tall). */
    A4_SHEET_24(70.0, 37.0, isSheet = true);

    /**
     * Sheets show fixed grid text; stickers truncate millimetres to whole numbers, so LABEL_50x30
     * shows "50 × 30 mm".
     */
    val displayName: String
        get() = if (isSheet) "A4 (3 × 8)" else "${widthMm.toInt()} × ${heightMm.toInt()} mm"

    companion object {
        /**
         * Matches the exact, case-sensitive enum name; any unknown key falls back to LABEL_50x30.
         */
        fun fromKey(key: String): LabelSize =
            entries.firstOrNull { it.name == key } ?: LABEL_50x30
    }
}
