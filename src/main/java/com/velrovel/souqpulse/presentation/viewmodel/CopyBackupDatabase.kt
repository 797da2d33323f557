/*
 * Copies the app database to the given file through the repository.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.io.File

suspend fun PosViewModel.copyBackupDatabase(it: File) { repository.copyDatabaseTo(it) }
