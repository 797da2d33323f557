/*
 * Wraps a due-statement request for one customer as a suspending function object. Invoking it
 * ignores the given scope and returns viewModel.dueStatementPdf's result for the customer's id,
 * which may be null.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Builds the customer's due statement PDF; run inside a coroutine.
class DueStatementPdfCall(
    private val viewModel: PosViewModel,
    private val customer: Customer
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? {
        return viewModel.dueStatementPdf(customer.id)
    }
}
