/*
 * Probes the LAN hub for a shop and user, and reports a missing hub or a null result as
 * NO_CONNECTION.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.LanHub

internal suspend fun shopNetworkProbe(
    hub: String?,
    shop: String,
    user: String
): Pair<Boolean, String> =
    if (hub == null) false to "NO_CONNECTION"
    else LanHub.test(hub, shop, user) ?: (false to "NO_CONNECTION")
