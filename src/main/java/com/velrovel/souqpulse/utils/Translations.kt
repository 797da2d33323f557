/*
 * Picks one of three supplied strings by app language. The composable form reads the language from
 * a composition local that defaults to English. The other form takes the language as an argument.
 */
package com.velrovel.souqpulse.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

// ── Translation helpers ─────────────────────────────────────────────────────
val LocalAppLanguage = compositionLocalOf { AppLanguage.ENGLISH }

@Composable
@ReadOnlyComposable
fun tr(en: String, ar: String, bn: String): String {
    // Reading the composition local means any subtree that provides a different LocalAppLanguage
    // gets its strings without passing a parameter.
    return when (LocalAppLanguage.current) {
        AppLanguage.ENGLISH -> en
        AppLanguage.ARABIC  -> ar
        AppLanguage.BENGALI -> bn
    }
}

// Non-composable variant for use outside @Composable functions
fun tr(lang: AppLanguage, en: String, ar: String, bn: String): String {
    return when (lang) {
        AppLanguage.ENGLISH -> en
        AppLanguage.ARABIC  -> ar
        AppLanguage.BENGALI -> bn
    }
}

// Same as tr(lang, …) above, so it needs its own JVM name.
@JvmName("trIn")
fun AppLanguage.tr(en: String, ar: String, bn: String): String = tr(this, en, ar, bn)
