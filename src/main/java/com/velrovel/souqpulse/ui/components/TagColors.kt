/*
 * Maps category names to colors from a fixed twelve-color palette. rememberCategoryColors
 * accumulates lowercase main-category names into one shared sorted list, and tagColor finds a
 * name's main category in that list to choose a slot. Colors therefore depend on what was
 * registered before the call, and registered names are never removed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color

import com.velrovel.souqpulse.domain.model.CategoryPath

/** Fixed palette - used for category tags and chart series. */
val TAG_COLORS: List<Color> = listOf(
    Color(0xFF2563EB), // blue
    Color(0xFF059669), // green
    Color(0xFFD97706), // amber
    Color(0xFFDB2777), // pink
    Color(0xFF7C3AED), // violet
    Color(0xFF0891B2), // cyan
    Color(0xFFDC2626), // red
    Color(0xFF65A30D), // lime
    Color(0xFFEA580C), // orange
    Color(0xFF4F46E5), // indigo
    Color(0xFF0D9488), // teal
    Color(0xFFC026D3), // magenta
)

/** Customer chart series color. */
val CustomerIndigo = Color(0xFF4F46E5)

/** Extra channel colors for chart legends. */
val ExpensePurple = Color(0xFF7C3AED)
val DiscountGreen = Color(0xFF15803D)
val DrawerTeal = Color(0xFF0D9488)
val InvoiceSlate = Color(0xFF475569)
val TransferTeal = Color(0xFF0E7490)

/** Alphabetical order of the registered main categories - drives [tagColor]. */
@Volatile private var categoryOrder: List<String> = emptyList()

/**
 * Register the current category paths. Their main categories are merged with the
 * ones already registered and sorted alphabetically. Matching happens on the
 * base (main) category of a full tag path, so all subcategories of a main share
 * that main's color.
 */
fun rememberCategoryColors(paths: List<String>) {
    val mains = paths.mapNotNull { p ->
        CategoryPath.parts(p).firstOrNull()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }
    // Merging keeps earlier mains, so a new name can shift later slots: with [dairy, fruit],
    // adding bread moves fruit from slot 1 to 2.
    val merged = (categoryOrder + mains).distinct().sorted()
    // The list is reassigned only when something new was added, so repeated calls with known
    // categories leave it untouched.
    if (merged != categoryOrder) categoryOrder = merged
}

/**
 * The color for a category tag. Main categories keep their alphabetical
 * slot; a subcategory is colored by its main category. Orphan names with no
 * matching main get a stable hash-based slot so they still render consistently.
 */
fun tagColor(name: String): Color {
    // If the path yields no non-empty first part, the whole trimmed, lowercased name is used.
    val base = (CategoryPath.parts(name).firstOrNull()?.trim()
        ?.lowercase()?.takeIf { it.isNotEmpty() }) ?: name.trim().lowercase()
    if (base.isEmpty()) return TAG_COLORS[0]
    val slot = categoryOrder.indexOf(base)
    // Slots wrap past twelve, so index 12 reuses TAG_COLORS[0]. For unregistered names the hash's
    // sign bit is masked so the index is never negative.
    return if (slot >= 0) TAG_COLORS[slot % TAG_COLORS.size]
    else TAG_COLORS[(base.hashCode() and Int.MAX_VALUE) % TAG_COLORS.size]
}

/** Color for category/chart series index `i` (wraps around the palette). */
fun tagColorAt(i: Int): Color = TAG_COLORS[((i % TAG_COLORS.size) + TAG_COLORS.size) % TAG_COLORS.size]
