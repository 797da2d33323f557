/*
 * Wraps deleteSettledCompany on a bound PosViewModel as a two-argument function that takes a
 * String and a Boolean callback and forwards both unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor must name deleteSettledCompany's exact parameter types, String then Function1,
 * and return V so that it matches the Function2 type and the forwarded call.
 */
internal class DeleteSettledCompanyReference(receiver: Any) :
        FunctionReferenceImpl(
                2,
                receiver,
                PosViewModel::class.java,
                "deleteSettledCompany",
                "deleteSettledCompany(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function2<String, Function1<Boolean, Unit>, Any?> {
    override fun invoke(p1: String, p2: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).deleteSettledCompany(p1, p2)
}
