/*
 * Wraps backup staging so callers get a success flag and text instead of an exception.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.LocalBackup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stages a local backup from src and reports the outcome to done on the Main dispatcher. */
internal suspend fun stageLocalBackup(src: File, done: (Boolean, String) -> Unit) {
    // Exceptions are captured in r instead of propagating, so done is still invoked.
    val r = runCatching { LocalBackup.stage(src) }
    withContext(Dispatchers.Main) {
        r.fold({ done(true, it.toString()) }, { done(false, it.message ?: "") })
    }
}
