/*
 * Presents saveQuotation of a bound PosViewModel as a three-argument function of a Quotation, a
 * Boolean flag and a callback taking a Quotation and a File, all forwarded in order.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Z in the descriptor is the primitive boolean, so the Boolean from Function3 is unboxed on the
 * call, and the last parameter is typed as Function2.
 */
internal class SaveQuotationReference(receiver: Any) :
        FunctionReferenceImpl(
                3,
                receiver,
                PosViewModel::class.java,
                "saveQuotation",
                "saveQuotation(Lcom/velrovel/souqpulse/domain/model/Quotation;ZLkotlin/jvm/functions/Function2;)V",
                0
        ),
        Function3<Quotation, Boolean, Function2<Quotation, File, Unit>, Any?> {
    override fun invoke(p1: Quotation, p2: Boolean, p3: Function2<Quotation, File, Unit>): Unit =
            (receiver as PosViewModel).saveQuotation(p1, p2, p3)
}
