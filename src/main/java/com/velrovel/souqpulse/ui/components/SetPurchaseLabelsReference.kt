/*
 * Exposes setPurchaseLabels of one bound PosViewModel as a Boolean-to-Unit function value; the
 * call only casts the stored receiver and forwards the flag.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetPurchaseLabelsReference(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                PosViewModel::class.java,
                "setPurchaseLabels",
                "setPurchaseLabels(Z)V",
                0
        ),
        Function1<Boolean, Any?> {
    /**
     * The receiver is typed Any, so a receiver that is not a PosViewModel is not rejected at
     * construction and fails with ClassCastException only here, on the first call.
     */
    override fun invoke(p1: Boolean): Unit = (receiver as PosViewModel).setPurchaseLabels(p1)
}
