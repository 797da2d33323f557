/*
 * Renders one selectable product row for label printing and edits the shared copies map, keyed by
 * product id. The row is a composable function object. The caller passes in `count` rather than
 * the row reading it from the map, and `count` alone decides the checkbox state and whether the
 * badge and clear button appear. Edits go straight into the SnapshotStateMap so that readers of
 * the map recompose. Checking the box seeds one copy, while unchecking or pressing the clear
 * button removes the entry. The badge receives the same map so it can change the count.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CurrencyUtils

/**
 * One product row of the barcode labels tab: a selection checkbox, the product
 * name with its barcode and price, and, while copies are selected, the copies
 * badge and a button that clears the selection.
 */
internal class BarcodeLabelRowContent(
    private val count: Int,
    private val product: Product,
    private val copies: SnapshotStateMap<Long, Int>,
    private val settings: PosSettings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checked state comes from `count`, not from whether the map holds the product, so
            // a count of 0 shows unchecked. `remember(product)` keeps one lambda instance while
            // the product is unchanged.
            Checkbox(
                checked = count > 0,
                onCheckedChange = remember(product) {
                    { checked: Boolean ->
                        if (checked) {
                            // Checking always restarts at exactly one copy, even if an earlier
                            // count was higher.
                            copies[product.id] = 1
                        } else {
                            // The entry is removed rather than set to 0, so unselected products
                            // leave no key behind.
                            copies.remove(product.id)
                        }
                    }
                },
            )
            // `weight(1f)` gives the text column all leftover width, which pushes the badge and
            // button to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    product.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                val price = CurrencyUtils.formatAmount(product.price, settings.currencySymbol)
                Text(
                    "${product.barcode}  •  $price",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // With a count of 3 the badge and clear button show; with a count of 0 only the
            // checkbox and text remain.
            if (count > 0) {
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    BarcodeLabelCopiesBadge(product, count, copies)
                }
                Spacer(Modifier.width(4.dp))
                // Clearing performs the same removal as unchecking, so both actions end in the
                // same state.
                TextButton(
                    onClick = remember(product) { { copies.remove(product.id) } },
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { BarcodeLabelButtonContent() }
            }
        }
    }
}
