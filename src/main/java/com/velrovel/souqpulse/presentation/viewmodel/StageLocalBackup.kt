/*
 * Reports a Result<Int> to the done callback: true with the number as text on success, or false
 * with the error text on failure.
 */
package com.velrovel.souqpulse.presentation.viewmodel

class StageLocalBackup(private val r: Result<Int>, private val done: (Boolean, String) -> Unit) : suspend () -> Unit {
    override suspend fun invoke() {
        r.onSuccess { done(true, it.toString()) }
        // Falls back to toString() when the exception has no localized message.
        r.exceptionOrNull()?.let { done(false, it.localizedMessage ?: it.toString()) }
    }
}
