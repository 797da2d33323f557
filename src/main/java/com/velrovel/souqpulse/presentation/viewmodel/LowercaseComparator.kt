/*
 * Compares strings case-insensitively by lowercasing both, so "apple" sorts before "Banana".
 */
package com.velrovel.souqpulse.presentation.viewmodel

class LowercaseComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(first.lowercase(), second.lowercase())
}
