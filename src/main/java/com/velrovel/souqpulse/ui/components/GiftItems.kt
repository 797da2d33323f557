/*
 * Detects, removes and adds a leading gift word on line-item notes, matching the listed words
 * case-insensitively after trimming.
 */
package com.velrovel.souqpulse.ui.components

/**
 * "Gift" line-item support: a gift line has a note that starts with
 * "Gift" in one of the listed languages.
 */
object GiftItems {

    private val WORDS = listOf("Gift", "هدية", "গিফট")

    /** True when the note starts with a gift word. */
    fun isGiftNote(note: String): Boolean {
        val n = note.trim()
        return WORDS.any { n.startsWith(it, ignoreCase = true) }
    }

    /** Returns the note with the leading gift word removed, or the note unchanged when it has none. */
    fun stripGift(note: String): String {
        val n = note.trim()
        for (w in WORDS) {
            if (n.startsWith(w, ignoreCase = true)) {
                // Removes separators that withGift adds: "Gift · cake" loses four characters to
                // become " · cake", and then yields "cake".
                return n.drop(w.length).trimStart(' ', '·', '-', ':').trim()
            }
        }
        // Returns the original note, untrimmed, when no word matches.
        return note
    }

    /** Returns "<word> · <note>" (or just "<word>" when note is blank). */
    fun withGift(word: String, note: String): String {
        return if (note.isBlank()) word else "$word · $note"
    }
}
