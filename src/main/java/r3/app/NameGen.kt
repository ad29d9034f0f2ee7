/*
 * Gives a key a short pronounceable name: each of its first four bytes picks a consonant from its
 * high four bits and a vowel sound from its low four, so the same key always gives the same name.
 */
package r3.app

import r3.key.Key256

class NameGen {
    private val consonants = listOf("b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "r", "s", "t", "v", "w", "z")
    private val vowels = listOf("a", "e", "i", "o", "u", "ai", "au", "ea", "ee", "ei", "ia", "io", "oa", "oo", "ou", "ue")

    fun generateName(key: Key256): String =
        key.arr.take(4).joinToString("") {
            val b = it.toInt() and 0xFF
            consonants[b shr 4] + vowels[b and 15]
        }.replaceFirstChar { it.uppercase() }
}
