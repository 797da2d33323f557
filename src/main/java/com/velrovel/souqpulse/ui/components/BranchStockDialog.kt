/*
 * Lets the user set how many units of one product sit at the store and at each branch, then hands
 * the result back through onSave. Each place's count is held as text in a state map keyed by place
 * id, seeded once per product from BranchStockCalc.stockAt. The text is parsed on every
 * recomposition to decide whether Save is enabled and to compute the running total. Minus, plus
 * and typing all write to the same map entry, so the field, the total and the Save button stay in
 * step.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.tr

/**
 * Edits a product's stock per branch and at the store itself; the total shown
 * is the sum of every place.
 */
@Composable
fun BranchStockDialog(
    product: Product,
    branches: List<Branch>,
    branchStock: Map<Long, Map<Long, Int>>,
    onSave: (storeQty: Int, perBranch: Map<Long, Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // The store always comes first with id 0, followed by the branch ids in list order; the list
    // is rebuilt only when the branches list changes.
    val places = remember(branches) { listOf(0L) + branches.map { it.id } }   // 0 = store
    // Counts are kept as strings so a field can be blank while the user is typing; the map is
    // created again only when the product id changes.
    val counts = remember(product.id) {
        mutableStateMapOf<Long, String>().apply {
            places.forEach { put(it, BranchStockCalc.stockAt(product, it, branchStock).toString()) }
        }
    }
    // Returns null when a place has no entry or its text does not parse as an Int, such as a blank
    // field.
    fun qty(id: Long): Int? = counts[id]?.toIntOrNull()
    // A null count maps to -1, so any blank field disables Save; since typing keeps only digits, a
    // count that parses cannot be negative.
    val valid = places.all { (qty(it) ?: -1) >= 0 }
    // Unparsable counts add 0 here, so the total stays visible while a field is blank; for
    // example, store "5", one branch "3" and one blank gives 8.
    val total = places.sumOf { qty(it) ?: 0 }

    // Save passes the store count on its own and the branch counts as a map without id 0. Save is
    // enabled only when every count parses, so the zero fallbacks in that call are not reached.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(enabled = valid, onClick = {
                onSave(qty(0L) ?: 0, places.filter { it != 0L }.associateWith { qty(it) ?: 0 })
            }) { Text(tr("Save", "حفظ", "সেভ")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        icon = { Icon(Icons.Default.Edit, null) },
        title = {
            Column {
                Text(tr("Stock per branch", "المخزون لكل فرع", "ব্রাঞ্চ অনুযায়ী স্টক"),
                    fontWeight = FontWeight.Bold)
                Text(product.name, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        text = {
            Column(
                Modifier
                    .widthIn(min = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(tr("Write how many each place has. To move stock, take it off one branch and add it to the other.",
                    "اكتب الكمية في كل مكان. لنقل المخزون، أنقصه من فرع وزده في الآخر.",
                    "প্রতিটা জায়গায় কয়টা আছে লিখুন। স্টক সরাতে এক ব্রাঞ্চ থেকে কমিয়ে অন্যটায় বাড়ান।"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                places.forEach { id ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(branchDisplayName(id, branches), modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold)
                        // Stops at 0, and a blank field counts as 0, so pressing minus on it
                        // writes "0".
                        IconButton(onClick = {
                            counts[id] = ((qty(id) ?: 0) - 1).coerceAtLeast(0).toString()
                        }) { Icon(Icons.Default.Remove, null) }
                        val v = counts[id].orEmpty()
                        // Non-digits are stripped and the text is capped at 7 characters, so the
                        // largest typed value, 9999999, fits in an Int; isError flags a blank
                        // field.
                        OutlinedTextField(
                            value = v,
                            onValueChange = { counts[id] = it.filter(Char::isDigit).take(7) },
                            modifier = Modifier.width(96.dp),
                            isError = qty(id) == null,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(10.dp)
                        )
                        // A blank field becomes "1". Pressing plus at 9999999 gives 10000000,
                        // which has more digits than typing allows but still parses.
                        IconButton(onClick = {
                            counts[id] = ((qty(id) ?: 0) + 1).toString()
                        }) { Icon(Icons.Default.Add, null) }
                    }
                }
                HorizontalDivider()
                Row {
                    Text(tr("Total", "الإجمالي", "মোট"),
                        modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(total.toString(), fontWeight = FontWeight.ExtraBold)
                }
                // The earlier stock appears only when the edited total differs from it; for
                // example, it was 10 and the places now add up to 12.
                if (total != product.stockQuantity) {
                    Text(tr("Before", "قبل", "আগে") + ": " + product.stockQuantity,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    )
}
