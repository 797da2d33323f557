/*
 * Sets each repair job's status to RETURNED in ServiceJobStore and appends a fixed refund marker
 * to its note.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

internal fun PosViewModel.markJobsReturned(jobs: List<RepairJob>) {
    val marker = "Returned after service — money given back"
    // A blank note is dropped before joining, so there is no leading separator. The joined note is
    // cut to 255 characters.
    jobs.forEach { j ->
        val note = listOf(j.note, marker).filter { it.isNotBlank() }
            .joinToString(" · ").take(255)
        ServiceJobStore.update(j.copy(status = "RETURNED", note = note))
    }
}
