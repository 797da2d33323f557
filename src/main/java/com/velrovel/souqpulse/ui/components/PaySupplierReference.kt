/*
 * Turns paySupplier on a bound PosViewModel into a six-argument function taking a String, a
 * Double, two Strings, a Long and a Boolean callback, all forwarded in the same order.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * In the descriptor, D and J stand for the primitive double and long, so the Double and Long that
 * arrive through Function6 are unboxed when they are passed on.
 */
internal class PaySupplierReference(receiver: Any) :
        FunctionReferenceImpl(
                6,
                receiver,
                PosViewModel::class.java,
                "paySupplier",
                "paySupplier(Ljava/lang/String;DLjava/lang/String;Ljava/lang/String;JLkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function6<String, Double, String, String, Long, Function1<Boolean, Unit>, Any?> {
    /**
     * p1, p3 and p4 are all String, so a change in their order would compile without error and
     * send values to the wrong parameters.
     */
    override fun invoke(
            p1: String,
            p2: Double,
            p3: String,
            p4: String,
            p5: Long,
            p6: Function1<Boolean, Unit>
    ): Unit = (receiver as PosViewModel).paySupplier(p1, p2, p3, p4, p5, p6)
}
