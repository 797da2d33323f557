/*
 * Sets BarcodeLookup.useGposPanel from subscription info, where only offline true turns it off and
 * null info turns it on.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.BarcodeLookup
import com.velrovel.souqpulse.utils.SubscriptionGuard

class GposPanelToggle {
    suspend operator fun invoke(it: SubscriptionGuard.Info?) {
        BarcodeLookup.useGposPanel = !(it?.offline == true)
    }
}
