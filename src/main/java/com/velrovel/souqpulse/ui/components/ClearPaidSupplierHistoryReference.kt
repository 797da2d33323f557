/*
 * Exposes clearPaidSupplierHistory of a bound PosViewModel as a two-argument function that takes a
 * String and a Boolean callback and forwards both.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This class has the same function type as DeleteSettledCompanyReference, so the compiler cannot
 * catch one of them being passed where the other is expected; only the name and descriptor differ.
 */
internal class ClearPaidSupplierHistoryReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "clearPaidSupplierHistory",
                "clearPaidSupplierHistory(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function2<String, Function1<Boolean, Unit>, Any?> {
    override fun invoke(p1: String, p2: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).clearPaidSupplierHistory(p1, p2)
}
