/*
 * Holds a quality entry's form fields as raw text. Each is its own Compose state, so editing one
 * redraws only its readers.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Editable text state for a quality entry: name, cost, price and stock.
 */
internal class QualityDraft {
    var name by mutableStateOf("")
    var cost by mutableStateOf("")
    var price by mutableStateOf("")
    var stock by mutableStateOf("")
}
