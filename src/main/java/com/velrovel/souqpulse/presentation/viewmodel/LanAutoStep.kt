/*
 * Runs one LanAuto step for uid, passing true only when the uid is known and lanMode is AUTO or
 * HUB.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.LanAuto

class LanAutoStep(
    private val known: Boolean,
    private val uid: String,
    private val settings: PosSettings,
) {
    suspend operator fun invoke() {
        // An unknown uid overrides lanMode, HUB also passes forceRole HUB, and any other mode passes
        // false.
        if (!known) LanAuto.step(uid, false)
        else if (settings.lanMode == "AUTO") LanAuto.step(uid, true)
        else if (settings.lanMode == "HUB") LanAuto.step(uid, true, forceRole = "HUB")
        else LanAuto.step(uid, false)
    }
}
