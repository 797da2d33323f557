/*
 * Exposes renameSupplier of a bound PosViewModel as a three-argument function of a String, a
 * Supplier and a Boolean callback, forwarded in order.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 and the descriptor's parameter list, String then Supplier then Function1, must stay in
 * step with the Function3 type; if one changes without the others, they no longer describe the
 * same call.
 */
internal class RenameSupplierReference(receiver: Any) :
        FunctionReferenceImpl(
                3,
                receiver,
                PosViewModel::class.java,
                "renameSupplier",
                "renameSupplier(Ljava/lang/String;Lcom/velrovel/souqpulse/domain/model/Supplier;Lkotlin/jvm/functions/Function1;)V",
                0
        ),
        Function3<String, Supplier, Function1<Boolean, Unit>, Any?> {
    override fun invoke(p1: String, p2: Supplier, p3: Function1<Boolean, Unit>) =
            (receiver as PosViewModel).renameSupplier(p1, p2, p3)
}
