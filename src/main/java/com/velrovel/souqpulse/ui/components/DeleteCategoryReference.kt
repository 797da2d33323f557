/*
 * Wraps deleteCategory on a bound PosViewModel as a function of one String, forwarded unchanged
 * after the receiver cast.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteCategoryReference(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                PosViewModel::class.java,
                "deleteCategory",
                "deleteCategory(Ljava/lang/String;)V",
                0
        ),
        Function1<String, Any?> {
    /**
     * The cast is checked only here, since the constructor takes the receiver as Any.
     */
    override fun invoke(p1: String): Unit = (receiver as PosViewModel).deleteCategory(p1)
}
