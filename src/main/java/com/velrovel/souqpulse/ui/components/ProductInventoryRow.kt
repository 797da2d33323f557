/*
 * Draws one product row of an inventory list as a composable ColumnScope function object, so a
 * caller builds it with the product, stock maps and shared state holders and then invokes it
 * inside a Column. Text, price and stock come from the product plus the branch, place and
 * per-branch stock maps passed in. User actions never change data here: print calls onPrintLabel,
 * while edit and the branch-stock line write the product into the editingProduct or branchStockFor
 * MutableState for whoever observes them. Delete goes through confirmDelete along with
 * pendingAdminDelete.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

/** One product row of the inventory settings list: details, price, stock and the
 *  per-branch breakdown, plus print-label, edit and delete actions. */
internal class ProductInventoryRow(
    private val product: Product,
    private val problem: String?,
    private val settings: PosSettings,
    private val branches: List<Branch>,
    private val language: AppLanguage,
    private val outColor: Color,
    private val lowColor: Color,
    private val branchStock: Map<Long, Map<Long, Int>>,
    private val placeNames: Map<Long, String>,
    private val place: Long,
    private val activeBranchId: Long,
    private val branchStockFor: MutableState<Product?>,
    private val onPrintLabel: (Product) -> Unit,
    private val onDeleteProduct: (Long) -> Unit,
    private val editingProduct: MutableState<Product?>,
    private val pendingAdminDelete: MutableState<Pair<String, () -> Unit>?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope): Unit = with(scope) {
        // Copies properties into locals of the same name, so the body and the click lambdas below
        // read these locals.
        val language = language
        val settings = settings
        val branches = branches
        val branchStockFor = branchStockFor
        val onPrintLabel = onPrintLabel
        val onDeleteProduct = onDeleteProduct
        val editingProduct = editingProduct
        val outColor = outColor
        val lowColor = lowColor
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail and its spacer appear only for a non-blank image URL, so rows without
            // one start their text at the left edge.
            if (!product.imageUrl.isNullOrBlank()) {
                ProductThumbnail(product.imageUrl, 52.dp)
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1f gives the text column all width left over after the action buttons,
            // keeping the buttons at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name takes the leftover width and ellipsizes, so the expiry and branch
                    // badges beside it stay visible.
                    Text(
                        product.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    ExpiryBadge(product.expiryDate)
                    if (branches.isNotEmpty()) {
                        // Resolves the product's branchId against the branch list, passing the
                        // translated main-shop text as a third argument. The badge appears only
                        // when branches exist.
                        val bLabel = com.velrovel.souqpulse.domain.model.ProductBranch.label(
                            product.branchId, branches, tr("Main shop", "المتجر الرئيسي", "মূল দোকান")
                        )
                        // A blank label falls back to theme surface-variant colours; any other
                        // label gets the fixed blue tint.
                        Surface(shape = RoundedCornerShape(8.dp), color = if (bLabel.isBlank()) MaterialTheme.colorScheme.surfaceVariant else Color(0xFFE0E7FF)) {
                            Text(
                                bLabel,
                                color = if (bLabel.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFF0B3D75),
                                fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
                // The expiry segment is added only for a non-blank expiry date, so a product
                // without one shows just barcode and category.
                Text(
                    "${tr("Barcode", "الباركود", "বারকোড")}: ${product.barcode} | ${tr("Category", "الفئة", "ক্যাটাগরি")}: ${product.category}" +
                        if (product.expiryDate.isNotBlank()) " | ${tr("Exp", "انتهاء", "মেয়াদ")}: ${product.expiryDate}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                // The warning line shows only for a non-null problem and pairs it with the cost,
                // formatted with the configured currency symbol.
                if (problem != null) {
                    Text(
                        "⚠ $problem  ·  ${tr("Cost", "التكلفة", "কেনা দাম")}: ${com.velrovel.souqpulse.utils.CurrencyUtils.formatAmount(product.costPrice, settings.currencySymbol)}",
                        color = Color(0xFFB91C1C), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // The price is formatted with formatOMR and not with settings.currencySymbol.
                    Text(AppStrings.priceLabel(language, CurrencyUtils.formatOMR(product.price)), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    // The stock figure and its colour come from two separate helpers over the same
                    // inputs. The number from stockHere and the level from stockLevel are computed
                    // independently.
                    val rowStock = stockHere(branches, place, branchStock, product)
                    Text(
                        AppStrings.stockLabel(language, rowStock),
                        color = when (stockLevel(branches, place, branchStock, product)) {
                            // Level 0 uses outColor, level 1 uses lowColor, and any other value
                            // uses the normal surface text colour.
                            0 -> outColor; 1 -> lowColor; else -> MaterialTheme.colorScheme.onSurface
                        }, fontWeight = FontWeight.Bold,
                    )
                    if (branches.isNotEmpty()) {
                        // Per-branch breakdown; services get none. Branches without stock are
                        // hidden, except the active one.
                        val breakdown = if (com.velrovel.souqpulse.domain.model.ServiceCharges.isService(product)) {
                            null
                        } else {
                            // The breakdown yields (branch id, quantity) pairs. For example, with
                            // [(1,5),(2,0),(3,0)] and activeBranchId 3, the result is
                            // [(1,5),(3,0)].
                            com.velrovel.souqpulse.domain.model.BranchStockCalc
                                .breakdown(product, branches, branchStock)
                                .filter { (id, qty) -> qty > 0 || id == activeBranchId }
                        }
                        if (breakdown != null) {
                            // The part formatter only depends on the place names, so it is remembered on them.
                            val transform = remember(placeNames) { partsTransform(placeNames) }
                            // Each pair goes through the remembered transform, and the results are
                            // joined with " · ", giving one entry per kept branch.
                            val parts = breakdown.joinToString(" · ", transform = transform)
                            // Splittable stock gets a tinted line that opens the per-branch stock editor.
                            val split = com.velrovel.souqpulse.domain.model.BranchStockCalc
                                .splittable(product)
                            // The total shown is product.stockQuantity, not a sum of the listed
                            // parts. Hiding zero-stock branches therefore never changes it.
                            Text(
                                text = "🏬 $parts  (${tr("total", "الإجمالي", "মোট")} ${product.stockQuantity})",
                                color = if (split) Color(0xFF4338CA) else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f).then(
                                    if (split) Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .clickable(
                                            onClick = remember(product) { { branchStockFor.value = product } },
                                        )
                                        .padding(horizontal = 4.dp)
                                    else Modifier
                                ),
                            )
                        }
                    }
                }
            }
            // Action buttons run in a fixed order: label printing, edit, then delete.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label button shows only when the product has a non-blank barcode, so
                // products without one offer no print action.
                if (product.barcode.isNotBlank()) {
                    IconButton(
                        onClick = remember(onPrintLabel, product) { { onPrintLabel(product) } },
                    ) { Text("🏷") }
                }
                // Edit only publishes the product into editingProduct; this row never opens or
                // renders an editor itself.
                IconButton(
                    onClick = remember(product) { { editingProduct.value = product } },
                ) { Icon(
                    Icons.Default.Edit,
                    contentDescription = tr("Edit product", "تعديل المنتج", "পণ্য সম্পাদনা"),
                ) }
                // Delete does not call onDeleteProduct directly. It passes language, product,
                // callback and pendingAdminDelete to confirmDelete. The lambda is rebuilt only
                // when language, product or onDeleteProduct change.
                IconButton(
                    onClick = remember(language, product, onDeleteProduct) { {
                        confirmDelete(language, product, onDeleteProduct, pendingAdminDelete)
                    } },
                ) {
                    Text("🗑")
                }
            }
        }
    }
}
