/*
 * The quick-item buttons of the selling area: one button per QuickItemsStore item puts it in the
 * cart without a barcode. An item saved without a price asks for one first.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addQuickItem
import com.velrovel.souqpulse.utils.QuickItem
import com.velrovel.souqpulse.utils.QuickItemsStore
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

/** Counts the edits of the quick-item list, so the buttons read it again after one. */
internal val quickItemEdits = mutableIntStateOf(0)

/** One button per quick item. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickItemButtons(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // The list is read again only when quickItemEdits changes its count; any other recomposition
    // reuses the remembered list, so code that edits the store must raise that counter for new or
    // changed buttons to show.
    val items = remember(quickItemEdits.intValue) { QuickItemsStore.list() }
    // The item waiting for a typed price: non-null shows the price dialog below, null hides it.
    var asking by remember { mutableStateOf<QuickItem?>(null) }
    // The add runs in the view model's scope, which outlives this composable, so leaving the
    // screen does not cancel it; the trailing Unit makes the lambda return Unit instead of the
    // launched Job.
    val add = { item: QuickItem, price: Double ->
        viewModel.viewModelScope.launch { viewModel.addQuickItem(item, price) }
        Unit
    }
    FlowRow(modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A saved price above zero adds the item at once at that price; a price of zero or less
        // sets asking, which opens the dialog instead.
        items.forEach { item ->
            OutlinedButton(onClick = { if (item.price > 0.0) add(item, item.price) else asking = item }) {
                Text(item.name)
            }
        }
    }
    // The typed text is remembered per item, so picking another unpriced item starts with an empty
    // field.
    asking?.let { item ->
        var price by remember(item) { mutableStateOf("") }
        // Parsed again on each recomposition: " 2.5 " gives 2.5 and "abc" gives null; null, or a
        // value of zero or less, keeps the add button disabled.
        val value = price.trim().toDoubleOrNull()
        // Dismissing, cancelling and adding all set asking back to null, which removes the dialog.
        CrossPlatformDialog(
            onDismissRequest = { asking = null },
            title = { Text(item.name) },
            content = {
                OutlinedTextField(price, { price = it }, label = { Text(tr("Price", "السعر", "দাম")) }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = { add(item, value ?: 0.0); asking = null }, enabled = value != null && value > 0.0) {
                    Text(tr("Add to cart", "أضف إلى السلة", "কার্টে যোগ করুন"))
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
}
