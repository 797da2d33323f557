/*
 * Wraps deletePurchase on a bound PosViewModel as a two-argument function that takes the Purchase
 * and a Boolean callback and passes both straight through.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletePurchaseReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "deletePurchase",
                "deletePurchase(Lcom/velrovel/souqpulse/domain/model/Purchase;Lkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function2<Purchase, Function1<Boolean, Unit>, Any?> {
    /**
     * The result type is inferred from deletePurchase, and the trailing V in the descriptor
     * records a void return, which matches the Unit result of Function2.
     */
    override fun invoke(p1: Purchase, p2: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).deletePurchase(p1, p2)
}
