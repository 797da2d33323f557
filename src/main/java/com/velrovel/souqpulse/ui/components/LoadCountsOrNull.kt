/*
 * Runs loadCounts and gives null instead of passing on any thrown exception.
 */
package com.velrovel.souqpulse.ui.components

internal suspend fun loadCountsOrNull(loadCounts: suspend () -> Map<String, Int>): Map<String, Int>? {
    return runCatching { loadCounts() }.getOrNull()
}
