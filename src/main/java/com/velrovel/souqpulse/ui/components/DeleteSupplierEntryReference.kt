/*
 * Presents deleteSupplierEntry of a bound PosViewModel as a three-argument function of a String, a
 * Long and a Boolean callback, each forwarded in its position.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * J in the descriptor marks a primitive long, so the boxed Long that arrives through Function3 is
 * unboxed on the forwarded call.
 */
internal class DeleteSupplierEntryReference(receiver: Any) :
        FunctionReferenceImpl(
                3,
                receiver,
                PosViewModel::class.java,
                "deleteSupplierEntry",
                "deleteSupplierEntry(Ljava/lang/String;JLkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function3<String, Long, Function1<Boolean, Unit>, Any?> {
    override fun invoke(p1: String, p2: Long, p3: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).deleteSupplierEntry(p1, p2, p3)
}
