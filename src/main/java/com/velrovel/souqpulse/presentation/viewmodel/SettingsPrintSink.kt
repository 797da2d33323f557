/*
 * Flow collector that stores each emitted PosSettings in RemotePrint.settings, so the latest
 * emission wins.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.RemotePrint

import kotlinx.coroutines.flow.FlowCollector

object SettingsPrintSink : FlowCollector<PosSettings> {
    override suspend fun emit(value: PosSettings) {
        RemotePrint.settings = value
    }
}
