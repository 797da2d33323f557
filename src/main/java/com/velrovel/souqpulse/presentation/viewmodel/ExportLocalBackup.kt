/*
 * Exports a local backup, with the database copied through the repository, and reports the
 * result through the callback, catching any exception the export throws.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.LocalBackup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write a backup to [target] and report the outcome to [done] on the main thread. */
suspend fun PosViewModel.exportLocalBackupTo(target: File, done: (Boolean, String) -> Unit) {
    val result = runCatching { LocalBackup.export(target) { copyBackupDatabase(it) } }
    // The callback always runs on the main dispatcher, whichever context the export ran in.
    withContext(Dispatchers.Main) {
        result.fold(
                onSuccess = { done(true, target.name) },
                onFailure = { done(false, it.message ?: "") }
        )
    }
}
