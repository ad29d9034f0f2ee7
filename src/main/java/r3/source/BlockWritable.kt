/*
 * A byte array written as its int length followed by the bytes.
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable

class BlockWritable(val arr: ByteArray) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeInt(arr.size)
        dos.write(arr)
    }

    companion object {
        fun read(dis: DataInputStream): BlockWritable {
            val arr = ByteArray(dis.readInt())
            dis.readFully(arr)
            return BlockWritable(arr)
        }
    }
}
