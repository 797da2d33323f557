/*
 * Maps a backup Result onto the (Boolean, String) callback and ignores the Int value. A failure
 * without a localized message reports its toString.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.io.File

/** Reports the outcome of a local backup to [done]: the target path on success, the error text on failure. */
fun PosViewModel.reportLocalBackupResult(r: kotlin.Result<Int>, done: (Boolean, String) -> Unit, target: File) {
        r.onSuccess { done(true, target.absolutePath) }
         .onFailure { e -> done(false, e.localizedMessage ?: e.toString()) }
    }
