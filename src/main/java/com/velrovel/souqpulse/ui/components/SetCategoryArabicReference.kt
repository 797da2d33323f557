/*
 * Presents setCategoryArabic of a bound PosViewModel as a function of two Strings, forwarded in
 * the order received.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetCategoryArabicReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "setCategoryArabic",
                "setCategoryArabic(Ljava/lang/String;Ljava/lang/String;)V",
                0
        ),
        Function2<String, String, Any?> {
    /**
     * Both parameters are String, so p1 and p2 must keep this order; a swap would compile but pass
     * each value to the wrong parameter.
     */
    override fun invoke(p1: String, p2: String): Unit =
            (receiver as PosViewModel).setCategoryArabic(p1, p2)
}
