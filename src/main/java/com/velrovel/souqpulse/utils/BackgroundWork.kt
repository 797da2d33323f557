/*
 * Supplies one shared coroutine dispatcher that runs background work on at most two threads.
 */
package com.velrovel.souqpulse.utils

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** Shared two-thread, low-priority daemon dispatcher for background work. */
object BackgroundWork {
    /**
     * Daemon threads do not block JVM exit, and priority is one step above the minimum.
     */
    val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "gpos-background").apply { isDaemon = true; priority = Thread.MIN_PRIORITY + 1 }
    }.asCoroutineDispatcher()
}
