/*
 * Supported languages, each pairing a locale code with its native-script name.
 */
package com.velrovel.souqpulse.utils

enum class AppLanguage(val code: String, val displayName: String) {
    ENGLISH("en", "English"),
    ARABIC("ar", "العربية"),
    BENGALI("bn", "বাংলা");
}
