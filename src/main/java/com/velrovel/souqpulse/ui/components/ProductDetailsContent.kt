/*
 * Draws one product's summary row: the name, a barcode and category line, price and stock side by
 * side, and an edit button at the right edge. The class holds the product to show and a
 * caller-owned editing slot, and it only ever writes to that slot. Tapping the button stores this
 * product there, so any composable that reads the state recomposes with it. Content is a
 * ColumnScope extension, so it must be called from inside a Column.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

/**
 * Both values are fixed at construction, so a new product needs a new instance.
 */
internal class ProductDetailsContent(
    private val product: Product,
    private val editingProduct: MutableState<Product?>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1f gives the text column all the width the button leaves, so long names wrap
            // instead of pushing the button off the row.
            Column(Modifier.weight(1f)) {
                Text(product.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${tr("Barcode", "الباركود", "বারকোড")}: ${product.barcode} | " +
                            "${tr("Category", "الفئة", "ক্যাটাগরি")}: ${product.category}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Stock colour is a strict check: 9 units turns red, and exactly 10 stays
                // onSurface.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        "${tr("Price", "السعر", "মূল্য")}: ${CurrencyUtils.formatOMR(product.price)}",
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Low stock (under 10 units) is shown in the error color
                    Text(
                        "${tr("Stock", "المخزون", "স্টক")}: ${product.stockQuantity} ${tr("units", "وحدة", "ইউনিট")}",
                        fontWeight = FontWeight.Bold,
                        color = if (product.stockQuantity < 10) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface
                    )
                }
            }
            // Keying remember on product reuses one click lambda across recompositions, but swaps
            // it when the product changes, so a click never writes a stale product.
            IconButton(onClick = remember(product) {
                { editingProduct.value = product }
            }) {
                EditIcon()
            }
        }
    }
}
