/*
 * Casts both values to File and compares their names as strings; non-File values throw.
 */
package com.velrovel.souqpulse.utils

import java.io.File

// Orders files by name.
class FileNameOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
