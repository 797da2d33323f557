/*
 * Gives the combine step a fresh, null-filled array with one slot per source flow.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.flow.Flow

class SpecialCombineArray(private val flows: Array<Flow<Any?>>) : Function0<Array<Any?>> {
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)
}
