/*
 * A 32-byte key, equal and hashed by its bytes. Its text form is URL-safe Base64 without padding,
 * which IdentityKey(String) reads back; on a stream it is the 32 bytes alone.
 */
package r3.key

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

import r3.io.Writable

open class Key256(val arr: ByteArray) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.write(arr)
    }

    override fun equals(other: Any?): Boolean = other is Key256 && arr.contentEquals(other.arr)

    override fun hashCode(): Int = arr.contentHashCode()

    override fun toString(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(arr)

    companion object {
        const val SIZE = 32

        fun read(dis: DataInputStream): Key256 {
            val arr = ByteArray(SIZE)
            dis.readFully(arr)
            return Key256(arr)
        }
    }
}
