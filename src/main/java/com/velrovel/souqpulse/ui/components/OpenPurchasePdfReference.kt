/*
 * Presents openPurchasePdf of a bound PosViewModel as a function of one Purchase, doing nothing
 * beyond the cast and the forward.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenPurchasePdfReference(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                PosViewModel::class.java,
                "openPurchasePdf",
                "openPurchasePdf(Lcom/velrovel/souqpulse/domain/model/Purchase;)V",
                0
        ),
        Function1<Purchase, Any?> {
    /**
     * The cast runs on every call, because the constructor accepts any receiver and checks
     * nothing.
     */
    override fun invoke(p1: Purchase): Unit = (receiver as PosViewModel).openPurchasePdf(p1)
}
