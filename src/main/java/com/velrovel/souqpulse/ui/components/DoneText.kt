/*
 * Fills a result message: every "%s" in the template becomes the value.
 */
package com.velrovel.souqpulse.ui.components

internal fun doneText(template: String, value: String): String = template.replace("%s", value)
