/*
 * Enumerates four sticker layouts; each constant carries fixed label text per language, so callers
 * pick en, ar or bn directly.
 */
package com.velrovel.souqpulse.utils

// Price-tag designs for the sticker printer, with English, Arabic and Bengali labels.
enum class StickerDesign(val en: String, val ar: String, val bn: String) {
    CLASSIC("Classic", "كلاسيكي", "ক্লাসিক"),
    BANNER("Banner", "شريط علوي", "ব্যানার"),
    TABLE("Spec table", "جدول المواصفات", "স্পেক টেবিল"),
    BIG("Big title", "عنوان كبير", "বড় নাম")
}
