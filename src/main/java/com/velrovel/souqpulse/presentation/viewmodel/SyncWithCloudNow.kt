/*
 * Hands the two parts of the cloud-sync result to a caller's callback.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the cloud sync on the IO dispatcher and reports its result. */
suspend fun PosViewModel.syncWithCloudNow(
    onComplete: (success: Boolean, message: String) -> Unit
) {
    // Settings are read once before switching threads, so the sync uses that snapshot.
    val s = _settings.value
    val pair = withContext(Dispatchers.IO) { syncWithCloudNowResult(s) }
    onComplete(pair.first, pair.second)
}
