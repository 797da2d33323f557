package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.swing.Swing
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

// Runs blocks directly when already on the EDT, otherwise posts them to it
object SwingDispatcher : MainCoroutineDispatcher() { override val immediate: MainCoroutineDispatcher get() = Dispatchers.Swing.immediate; override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread(); override fun dispatch(context: CoroutineContext, block: Runnable) { if (SwingUtilities.isEventDispatchThread()) block.run() else SwingUtilities.invokeLater(block) } }
