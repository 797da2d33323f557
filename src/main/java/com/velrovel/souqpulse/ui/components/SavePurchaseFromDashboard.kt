/*
 * Returns a lambda passing a purchase and a completion callback to PosViewModel.savePurchase; that
 * callback later receives a Purchase and a File.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import java.io.File

@Composable
internal fun SavePurchaseFromDashboard(viewModel: PosViewModel): (Purchase, (Purchase, File) -> Unit) -> Unit {
    return { purchase, onSaved -> viewModel.savePurchase(purchase, onSaved) }
}
