package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

/** Save (insert/update) a repair job. New jobs are stamped with who created them. */
suspend fun PosViewModel.saveServiceJob(j: RepairJob, by: String): RepairJob =
    if (j.id == 0L) ServiceJobStore.add(j.copy(receivedBy = by))
    else ServiceJobStore.update(j)
