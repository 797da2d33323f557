/*
 * Reads and edits notes in which serial tokens and free text are joined by a separator. serials
 * reads them by regex, while rest and remove split on the separator. compose and add rebuild the
 * string within MAX_NOTE, leaving out a serial that does not fit whole.
 */
package com.velrovel.souqpulse.utils

/**
 * Serial numbers stored inside a note as "S/N: <sn>" tokens, joined to the
 * rest of the note by [SEP].
 */
object SerialNotes {

    /**
     * A serial ends at whitespace, the middle dot or a comma, so "S/N: A1 B2" yields only A1.
     */
    private val FIND = Regex("""S/N: ([^\s·,]+)""")
    private const val TAG = "S/N: "
    private const val SEP = " · "
    const val MAX_NOTE = 300

    fun serials(note: String): List<String> =
        FIND.findAll(note).map { it.groupValues[1] }.toList()

    /** The free-text part of the note, without serial tokens. */
    fun rest(note: String): String =
        note.split(SEP).filterNot { it.trim().startsWith(TAG.trim()) }.joinToString(SEP).trim()

    fun split(note: String): Pair<List<String>, String> = serials(note) to rest(note)

    fun compose(rest: String, serials: List<String>): String =
        serials.fold(rest.trim().take(MAX_NOTE)) { note, serial -> add(note, serial) }

    fun add(note: String, serial: String): String {
        // The duplicate check ignores case, so adding "ab1" to a note that already holds "AB1"
        // returns the note unchanged.
        if (serials(note).any { it.equals(serial, true) }) return note
        val joined = listOf(note, TAG + serial).filter { it.isNotBlank() }.joinToString(SEP)
        return if (joined.length > MAX_NOTE) note.take(MAX_NOTE) else joined
    }

    fun remove(note: String, serial: String): String =
        note.split(SEP).filterNot {
            // Only segments that start with the tag are dropped, and only when the text after the
            // tag matches the serial regardless of case.
            it.trim().startsWith(TAG.trim()) && it.trim().removePrefix(TAG.trim()).trim().equals(serial, true)
        }.joinToString(SEP)

    /** The comma-separated serials of a product, trimmed, with empty parts dropped. */
    fun ofProduct(serialNumber: String): List<String> =
        serialNumber.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
