/*
 * Lists installed print service names and the default printer's name through javax.print, mapping
 * any thrown failure to an empty list or null.
 */
package com.velrovel.souqpulse.ui.components

import javax.print.PrintServiceLookup

fun enumeratePrinters(): Pair<List<String>, String?> {
    val all = runCatching {
        PrintServiceLookup.lookupPrintServices(null, null)?.map { it.name }.orEmpty()
    }.getOrDefault(emptyList())
    // The result is null when no default is set or the lookup throws.
    val def = runCatching {
        PrintServiceLookup.lookupDefaultPrintService()?.name
    }.getOrNull()
    return all to def
}
