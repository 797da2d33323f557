package com.velrovel.souqpulse.desktop

/** A no-op action for optional callback parameters. */
private val EmptyAction: () -> Unit = {}
