/*
 * A SecureRandom that also hands out byte arrays of a given size.
 */
package r3.util

import java.security.SecureRandom

class SecureRandomSequence : SecureRandom() {
    fun getByteArray(n: Int): ByteArray = ByteArray(n).also { nextBytes(it) }
}
