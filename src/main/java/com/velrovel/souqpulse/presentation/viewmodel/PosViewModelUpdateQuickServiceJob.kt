package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

/** Stores the job in ServiceJobStore with its invoice transaction id [invoiceId]. */
internal suspend fun updateQuickServiceJob(job: RepairJob, invoiceId: Long): RepairJob =
    ServiceJobStore.update(job.copy(invoiceId = invoiceId))
