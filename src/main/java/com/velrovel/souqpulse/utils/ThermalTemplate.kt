/*
 * Resolves a stored template key to a receipt layout by exact, case-sensitive enum name, so "bold"
 * yields CLASSIC.
 */
package com.velrovel.souqpulse.utils

// Layout styles for the thermal receipt; unknown keys fall back to CLASSIC.
enum class ThermalTemplate {
    CLASSIC, BOLD, COMPACT, BOXED;

    companion object {
        fun fromKey(key: String): ThermalTemplate =
            entries.find { it.name == key } ?: CLASSIC
    }
}
