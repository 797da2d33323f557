/*
 * Resolves the CLIENT hub URL from the settings address and runs the probe on the IO dispatcher.
 * It then clears the busy flag and publishes the success flag with explained text.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.LanHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runShopNetworkCheck(
    settings: PosSettings,
    shopScope: String,
    userScope: String,
    busy: MutableState<Boolean>,
    explainMap: Map<String, String>,
    note: MutableState<Pair<Boolean, String>?>
) {
    val hub = LanHub.urlFor("CLIENT", settings.lanHubAddress)
    val (ok, code) = withContext(Dispatchers.IO) {
        shopNetworkProbe(hub, shopScope, userScope)
    }
    busy.value = false
    // The probe's raw code goes through explain with explainMap before it is stored beside the
    // success flag.
    note.value = ok to explain(explainMap, code)
}
