/*
 * Maps a remote change to its repair job by passing the change's ref to ServiceJobStore.findRemote
 * and returning its nullable result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.ServiceJobStore

internal suspend fun findRemoteRepairJob(change: RemoteChanges.Change): RepairJob? =
    ServiceJobStore.findRemote(change.ref)
