package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

import kotlin.jvm.internal.Ref

/** Stores the job in ServiceJobStore with its invoice transaction id taken from [ref]. */
internal suspend fun updateQuickServiceJob(job: RepairJob, ref: Ref.LongRef): RepairJob =
    ServiceJobStore.update(job.copy(invoiceId = ref.element))
