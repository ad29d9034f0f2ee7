/*
 * The frame that TCPNode reads and writes: an id, a last flag and a length-prefixed data array.
 * Content of one id is a header block and data blocks, the final one marked last.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.BlockWritable

class TCPBlock(val id: Long, val data: ByteArray, val last: Boolean) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeLong(id)
        dos.writeBoolean(last)
        BlockWritable(data).write(dos)
    }

    override fun toString(): String = "TCPBlock $id ${data.size}${if (last) " last" else ""}"

    companion object {
        fun read(dis: DataInputStream): TCPBlock {
            val id = dis.readLong()
            val last = dis.readBoolean()
            return TCPBlock(id, BlockWritable.read(dis).arr, last)
        }
    }
}
