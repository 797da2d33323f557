package com.velrovel.souqpulse.ui.components

/** The server-side format call, with any thrown error turned into a
 *  (false, message) pair instead of an uncaught crash. */
internal suspend fun serverFormatCall(
    formatServer: suspend () -> Pair<Boolean, String>,
): Pair<Boolean, String> = try { formatServer() }
    catch (e: Throwable) { false to (e.message ?: "Server error") }
