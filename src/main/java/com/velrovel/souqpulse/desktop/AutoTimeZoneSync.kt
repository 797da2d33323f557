/*
 * Keeps the stored time zone in step with detection. Each pass detects on the IO dispatcher and
 * applies the zone when the mode allows it. Only when the zone or place has changed does it write
 * them to settings and sync the panel.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.runtime.State
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AutoTimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Periodically re-detects the online time zone. When the current [tzMode] lets the
 * app follow the online zone it is applied, and the detected zone and place are
 * stored in the settings.
 */
internal suspend fun syncAutoTimeZone(viewModel: PosViewModel?, tzMode: State<String?>) {
    // A null view model ends the sync at once, before any detection.
    val vm = viewModel ?: return
    // This loop never exits on its own; only cancellation stops it, which takes effect at the
    // delay.
    while (true) {
        // Decides on each pass, from the mode set now, whether the online zone is applied.
        val followOnline = AutoTimeZone.applyMode(
            tzMode.value ?: "AUTO",
            vm.uiState.value.settings.detectedTimeZone,
        )
        val detected = withContext(Dispatchers.IO) { detectFoundPlace() }
        if (detected != null) {
            if (followOnline) AutoTimeZone.apply(detected.zone)
            val settings = vm.uiState.value.settings
            // A blank detected place falls back to the stored place, so the stored one is never
            // overwritten with blank.
            val place = detected.place.ifBlank { settings.detectedPlace }
            if (settings.detectedTimeZone != detected.zone || settings.detectedPlace != place) {
                vm.updateSettings(
                    settings.copy(detectedTimeZone = detected.zone, detectedPlace = place)
                )
                vm.syncWithPanel(true)   // push the changed zone to the panel
            }
        }
        // 3 × 60 × 60 × 1000 = 10,800,000 ms between passes.
        delay(3 * 60 * 60 * 1000L) // re-check every 3 h
    }
}
