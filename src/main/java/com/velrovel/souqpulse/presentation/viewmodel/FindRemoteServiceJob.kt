/*
 * Looks up a repair job by remote ref, returning ServiceJobStore.findRemote's nullable result
 * unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.ServiceJobStore

internal suspend fun PosViewModel.findRemoteServiceJob(ref: String): RepairJob? = ServiceJobStore.findRemote(ref)
