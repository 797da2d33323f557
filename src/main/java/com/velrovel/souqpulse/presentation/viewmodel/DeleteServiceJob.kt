/*
 * Deletes a stored service job by id and returns whatever the store returns.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ServiceJobStore

fun deleteServiceJob(id: Long) = ServiceJobStore.delete(id)
