/*
 * Internal record pairing an id with sales figures and a list of triples.
 */
package com.velrovel.souqpulse.ui.components

import kotlin.Triple

internal class BranchSalesRow(
    val id: Long,
    val sales: Double,
    val bills: Int,
    val profit: Double,
    val expenses: Double,
    val sold: List<Triple<String, Int, Double>>,
)
