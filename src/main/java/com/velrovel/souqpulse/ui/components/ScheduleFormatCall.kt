package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.LocalBackup

/** Scheduling the local format call, with any thrown error turned into
 *  a failure result instead of an uncaught crash. */
internal fun scheduleFormatCall(): Result<Unit> =
    try { LocalBackup.scheduleFormat(); Result.success(Unit) }
    catch (e: Throwable) { Result.failure(e) }
