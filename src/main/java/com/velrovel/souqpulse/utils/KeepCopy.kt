/*
 * The stores' guard for a file they cannot read: a copy set aside before a later save rewrites it.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.Files

/**
 * Copies an unparseable file aside once per version (`<name>.<mtime>.bad`), so a later write
 * cannot lose its data.
 */
internal fun keepCopy(f: File) {
    val bak = File(f.parentFile, f.name + "." + f.lastModified() + ".bad")
    if (!bak.exists()) runCatching { Files.copy(f.toPath(), bak.toPath()) }
}
