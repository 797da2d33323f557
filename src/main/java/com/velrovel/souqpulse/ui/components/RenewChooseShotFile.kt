/*
 * Asks PhotoFiles.choose for files, passing it renewDialogText's text for lang, and keeps only the
 * first file, or null when none are returned.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.PhotoFiles

import java.io.File

internal suspend fun chooseShotFile(lang:AppLanguage):File? =
    PhotoFiles.choose(renewDialogText(lang,"Payment screenshot","\u0635\u0648\u0631\u0629 \u0627\u0644\u062f\u0641\u0639","পেমেন্টের স্ক্রিনশট")).firstOrNull()
