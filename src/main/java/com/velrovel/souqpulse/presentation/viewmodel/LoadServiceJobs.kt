package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

/** All saved repair jobs. */
suspend fun PosViewModel.loadServiceJobs(): List<RepairJob> = ServiceJobStore.getAll()
