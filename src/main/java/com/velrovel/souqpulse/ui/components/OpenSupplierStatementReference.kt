/*
 * Presents openSupplierStatement of a bound PosViewModel as a function of one String, doing
 * nothing beyond the cast and the forward.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSupplierStatementReference(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                PosViewModel::class.java,
                "openSupplierStatement",
                "openSupplierStatement(Ljava/lang/String;)V",
                0
        ),
        Function1<String, Any?> {
    /**
     * Any String, empty included, goes through unchecked, and its handling rests wholly with
     * openSupplierStatement.
     */
    override fun invoke(p1: String): Unit = (receiver as PosViewModel).openSupplierStatement(p1)
}
