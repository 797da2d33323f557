/*
 * Turns one receipt line into Arabic using ArabicTranslator.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ArabicTranslator

suspend fun translateReceiptLine(line: String): String = ArabicTranslator.translateLine(line).orEmpty()
