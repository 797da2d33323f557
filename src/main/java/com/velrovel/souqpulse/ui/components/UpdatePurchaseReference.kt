/*
 * Presents updatePurchase of a bound PosViewModel as a three-argument function that forwards two
 * Purchase values and a callback taking a Purchase and a File, all unchanged and in order.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 3 and the descriptor string given to the base class must agree with the Function3 type
 * and with the parameter list of updatePurchase: two Purchase objects, then a Function2.
 */
internal class UpdatePurchaseReference(receiver: Any) :
        FunctionReferenceImpl(
                3,
                receiver,
                PosViewModel::class.java,
                "updatePurchase",
                "updatePurchase(Lcom/velrovel/souqpulse/domain/model/Purchase;Lcom/velrovel/souqpulse/domain/model/Purchase;Lkotlin/jvm/functions/Function2;)V",
                0
        ),
        Function3<Purchase, Purchase, Function2<Purchase, File, Unit>, Any?> {
    /**
     * p1 and p2 share the Purchase type, so swapping them would still compile but hand
     * updatePurchase its arguments in the wrong roles.
     */
    override fun invoke(
            p1: Purchase,
            p2: Purchase,
            p3: Function2<Purchase, File, Unit>
    ): Unit = (receiver as PosViewModel).updatePurchase(p1, p2, p3)
}
