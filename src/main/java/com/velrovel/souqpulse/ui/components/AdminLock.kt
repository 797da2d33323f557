/*
 * Admin lock flag shared by the whole process, volatile so all threads see updates.
 */
package com.velrovel.souqpulse.ui.components

// One shared "is admin locked" flag. true = locked.
object AdminLock {
    @Volatile var on: Boolean = true
}
