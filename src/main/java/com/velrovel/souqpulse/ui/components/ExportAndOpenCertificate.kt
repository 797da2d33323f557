/*
 * Exports the certificate on the IO dispatcher, then reports the outcome through messageState. On
 * success it also hands the file to onOpenFile.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CompanyProfile
import com.velrovel.souqpulse.utils.SubscriptionHistoryInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAndOpenCertificate(
    exportFailed: String,
    exportSavedPrefix: String,
    onOpenFile: (File) -> Unit,
    settings: PosSettings,
    profile: CompanyProfile?,
    user: String,
    infoState: MutableState<SubscriptionHistoryInfo?>,
    messageState: MutableState<Pair<Boolean, String>?>
) {
    val file = withContext(Dispatchers.IO) {
        exportCertificateFile(settings, profile, user, infoState)
    }
    // A null file means the export failed, so only the failure text is shown and nothing is
    // opened.
    if (file == null) {
        messageState.value = false to exportFailed
    } else {
        // The message is set before onOpenFile runs; for example, the prefix "Saved" gives "Saved:
        // " followed by the file's absolute path.
        messageState.value = true to "$exportSavedPrefix: ${file.absolutePath}"
        onOpenFile(file)
    }
}
