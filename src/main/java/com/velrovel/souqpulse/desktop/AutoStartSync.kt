/*
 * Passes a known autostart preference to AutoStart off the caller's thread.
 */
package com.velrovel.souqpulse.desktop

import com.velrovel.souqpulse.utils.AutoStart

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Syncs the autostart setting on the IO dispatcher; does nothing when it is unknown. */
internal suspend fun syncAutoStart(autoStart: Boolean?) {
    // A null value skips everything; otherwise the call suspends until the sync returns.
    autoStart?.let { withContext(Dispatchers.IO) { AutoStart.sync(it) } }
}
