/*
 * Builds the screen for adding a product whose barcode is not yet in inventory by reusing
 * EditProductDialog in create mode rather than drawing its own form. It fixes the barcode, swaps
 * in localized title, explanation and save-button text, and picks the default branch from
 * activeBranchId. Categories, branches and feature settings pass straight through. The dialog's
 * save and dismiss events go back to the caller unchanged. Everything is rendered again whenever
 * language changes.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.ProductBranch
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.tr

/**
 * Opens when a scan found no matching product. Lets the cashier fill in a
 * name + prices + stock and save it under the just-scanned barcode. The
 * caller typically saves and immediately adds the new product to the cart.
 */
@Composable
fun QuickAddProductDialog(
    barcode: String,
    language: AppLanguage,
    onSave: (ProductInput) -> Unit,
    onDismiss: () -> Unit,
    categories: List<String> = emptyList(),
    categoryArabic: Map<String, String> = emptyMap(),
    features: PosSettings? = null,
    onFindAtOtherShops: (() -> Unit)? = null,
    branches: List<Branch> = emptyList(),
    activeBranchId: Long = 0L
) {
    // New product is always recorded in the active branch.
    val defaultBranch = ProductBranch.defaultFor(activeBranchId)
    // Passing initial = null together with presetBarcode opens the form empty except for the
    // scanned code. Because onSave is handed over as is, the cart addition promised by the save
    // label depends on the caller.
    EditProductDialog(
        initial = null,
        language = language,
        features = features,
        categories = categories,
        categoryArabic = categoryArabic,
        branches = branches,
        defaultBranch = defaultBranch,
        onSave = onSave,
        onDismiss = onDismiss,
        presetBarcode = barcode,
        titleOverride = tr(language, en="New Product", ar="منتج جديد", bn="নতুন পণ্য"),
        subtitleOverride = tr(language,
            en="This barcode is not in your inventory. Enter the prices and stock to add it.",
            ar="هذا الباركود غير موجود في المخزون. أدخل الأسعار والمخزون لإضافته.",
            bn="এই বারকোডটি ইনভেন্টরিতে নেই। যোগ করতে দাম ও স্টক দিন।"
        ),
        saveLabelOverride = tr(language, en="Save & Add to Cart", ar="حفظ وإضافة إلى السلة", bn="সেভ করে কার্টে যোগ করুন"),
        extraActionButton = onFindAtOtherShops?.let { find ->
            @Composable {
                // Built only when onFindAtOtherShops is non-null; otherwise extraActionButton
                // receives null. The click calls the caller's callback directly and does not
                // dismiss the dialog here.
                OutlinedButton(
                    onClick = find,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, NetOrange)
                ) {
                    // The description is null because the label text beside it already names the
                    // action.
                    Icon(
                        imageVector = Icons.Default.TravelExplore, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = NetOrange
                    )
                    // Gap between the 18dp icon and the label.
                    Spacer(Modifier.width(6.dp))
                    // The label uses NetOrange, the same colour as the border and icon.
                    Text(
                        tr(language, en = "Find at other shops", ar = "ابحث في متاجر أخرى", bn = "অন্য দোকানে খুঁজুন"),
                        color = NetOrange
                    )
                }
            }
        }
    )
}
