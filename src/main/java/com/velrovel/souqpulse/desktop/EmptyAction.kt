package com.velrovel.souqpulse.desktop

/** A no-op action for optional callback parameters. */
internal val EmptyAction: () -> Unit = {}
