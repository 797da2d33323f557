/*
 * Picks the rent screens' text by the shop's language. The rent screen sets the language while it
 * is shown; the invoice and WhatsApp messages built off the UI thread read it the same way.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.tr

/** Language of the rent screens, set by [RentShopScreen] from the settings. */
@Volatile internal var rentLanguage: AppLanguage = AppLanguage.ENGLISH

internal fun rt(en: String, ar: String, bn: String): String = tr(rentLanguage, en, ar, bn)
