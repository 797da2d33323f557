package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PhotoFiles
import javax.imageio.ImageIO

// ── Photo intake ───────────────────────────────────────────────
// Every chosen file is decoded and stored through the matching
// photo saver; files that cannot be read or saved are skipped.

internal suspend fun PosViewModel.loadPickedPhotoPaths(service: Boolean): List<String> =
    PhotoFiles.choose(
        title = t("Choose photos of the item","اختر صور الغرض","আইটেমের ছবি বাছুন")
    ).mapNotNull { f ->
        runCatching { ImageIO.read(f) }.getOrNull()
            ?.let { photoSaver(service)(it) }
    }
