/*
 * Gets renewal options for a PosViewModel by handing renewPay a reference to renewPayOptions.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun PosViewModel.renewPayFromViewModel(): RenewPay.Options =
    renewPay(::renewPayOptions)
