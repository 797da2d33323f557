/*
 * Reports whether UsedBuyStore already holds a used-buy record tied to the remote change's ref.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.UsedBuyStore

internal suspend fun PosViewModel.hasRemoteUsedBuy(change: RemoteChanges.Change): Boolean = UsedBuyStore.hasRemote(change.ref)
