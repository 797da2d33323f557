/*
 * Declares an empty internal singleton object with no members.
 */
package com.velrovel.souqpulse.ui.components

internal object OmrSign
