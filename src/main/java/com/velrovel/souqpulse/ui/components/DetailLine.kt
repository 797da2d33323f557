/*
 * Immutable holder of a label plus optional sub, amount, alternative amount text and total-line flag.
 */
package com.velrovel.souqpulse.ui.components

internal class DetailLine(val label: String, val sub: String = "", val amount: Double? = null, val altAmount: String? = null, val isTotalLine: Boolean = false)
