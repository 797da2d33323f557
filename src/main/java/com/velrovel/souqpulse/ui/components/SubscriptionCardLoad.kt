/*
 * Passes the settings, the user and the loading, info and offline states unchanged to
 * loadSubscriptionCard, and adds no logic of its own.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.SubscriptionHistoryInfo

internal suspend fun subscriptionCardLoad(
    settings: PosSettings,
    user: String,
    loading: MutableState<Boolean>,
    infoState: MutableState<SubscriptionHistoryInfo?>,
    offlineState: MutableState<Boolean>
) {
    loadSubscriptionCard(settings, user, loading, infoState, offlineState)
}
