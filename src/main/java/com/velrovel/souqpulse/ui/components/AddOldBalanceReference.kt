/*
 * Wraps addOldBalance of a bound PosViewModel as a three-argument function over a Supplier, a
 * Double and a Boolean callback, passed on as received.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor lists Supplier, then a primitive double, then Function1, the same order as the
 * Function3 type parameters and the forwarded arguments.
 */
internal class AddOldBalanceReference(receiver: Any) :
        FunctionReferenceImpl(
                3,
                receiver,
                PosViewModel::class.java,
                "addOldBalance",
                "addOldBalance(Lcom/velrovel/souqpulse/domain/model/Supplier;DLkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function3<Supplier, Double, Function1<Boolean, Unit>, Any?> {
    override fun invoke(p1: Supplier, p2: Double, p3: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).addOldBalance(p1, p2, p3)
}
