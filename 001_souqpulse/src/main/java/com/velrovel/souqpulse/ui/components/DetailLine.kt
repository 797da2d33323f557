/*
 * Immutable holder of a title plus optional sub, amount, right text and bold flag.
 */
package com.velrovel.souqpulse.ui.components

internal class DetailLine(val title: String, val sub: String = "", val amount: Double? = null, val right: String = "", val bold: Boolean = false)
