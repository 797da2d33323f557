/*
 * Exposes returnToSupplier of a bound PosViewModel as a two-argument function that takes a
 * SupplierReturn and a Boolean callback and passes both through unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReturnToSupplierReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "returnToSupplier",
                "returnToSupplier(Lcom/velrovel/souqpulse/domain/model/SupplierReturn;Lkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function2<SupplierReturn, Function1<Boolean, Unit>, Any?> {
    /**
     * The wrapper returns Unit and adds no handling of its own, so the caller learns the outcome
     * only through whatever p2 receives.
     */
    override fun invoke(p1: SupplierReturn, p2: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).returnToSupplier(p1, p2)
}
