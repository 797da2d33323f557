/*
 * Exposes renameCategory of a bound PosViewModel as a function of two Strings, both forwarded in
 * the order received.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenameCategoryReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "renameCategory",
                "renameCategory(Ljava/lang/String;Ljava/lang/String;)V",
                0
        ),
        Function2<String, String, Any?> {
    /**
     * Both arguments are String, so swapping p1 and p2 would still compile but would give
     * renameCategory its arguments in the wrong positions.
     */
    override fun invoke(p1: String, p2: String): Unit =
            (receiver as PosViewModel).renameCategory(p1, p2)
}
