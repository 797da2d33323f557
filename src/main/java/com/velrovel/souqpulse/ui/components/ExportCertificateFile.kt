/*
 * Builds the target path from the default folder and the settings-based file name, then exports
 * the PDF to it. Returns the file only when export reports success, and null otherwise.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CompanyProfile
import com.velrovel.souqpulse.utils.SubscriptionCertificatePdf
import com.velrovel.souqpulse.utils.SubscriptionGuard
import com.velrovel.souqpulse.utils.SubscriptionHistoryInfo
import java.io.File

internal suspend fun exportCertificateFile(
    settings: PosSettings,
    profile: CompanyProfile?,
    user: String,
    infoState: MutableState<SubscriptionHistoryInfo?>
): File? {
    val file = File(
        SubscriptionCertificatePdf.defaultFolder(),
        SubscriptionCertificatePdf.fileName(settings)
    )
    // takeIf runs the export as its predicate, so the write happens once and its boolean result
    // decides what is returned.
    return file.takeIf {
        // Missing profile fields become empty strings. When no history info is loaded, fallback
        // info is built from the guard's cached state for this user.
        SubscriptionCertificatePdf.export(
            settings = settings,
            ownerName = profile?.companyName.orEmpty(),
            email = profile?.email.orEmpty(),
            storeUid = user,
            info = infoState.value
                ?: SubscriptionCertificatePdf.fallbackInfo(SubscriptionGuard.cached(user)),
            target = file
        )
    }
}
