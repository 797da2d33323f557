/*
 * Runs the append inside runCatching, so a write failure comes back as a Result instead of
 * throwing.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.RemoteChanges

import java.io.File

/** Appends a change that could not be applied, with its error, to a log for later inspection. */
internal fun logFailedChange(c: RemoteChanges.Change, e: Exception) =
    runCatching {
        // Entries hold the change's id, kind and ref, the exception class and message, then the
        // payload and a blank separator line.
        File(File(System.getProperty("user.home"), ".souqpulse"), "failed_changes.log").appendText(
            "${CurrencyUtils.nowTimestamp()}  #${c.id} ${c.kind} ${c.ref}  " +
            "${e::class.java.simpleName}: ${e.message}\n${c.payload}\n\n")
    }
