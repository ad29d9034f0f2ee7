/*
 * A 32-byte key that names a piece of content.
 */
package r3.pke

import r3.key.Key256

class ContentKey(arr: ByteArray) : Key256(arr)
