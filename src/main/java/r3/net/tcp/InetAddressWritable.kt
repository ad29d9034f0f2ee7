/*
 * Serializes an IP address as its raw bytes inside a BlockWritable frame and rebuilds it on read.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress

import r3.io.Writable
import r3.source.BlockWritable

class InetAddressWritable(val addr:InetAddress):Writable {
  companion object {
    fun read(dis: DataInputStream): InetAddressWritable {
      val addr = BlockWritable.read(dis).arr
      // getByAddress accepts only 4- or 16-byte arrays and performs no name lookup.
      return InetAddressWritable(InetAddress.getByAddress(addr))
    }
  }

  override fun toString(): String = addr.toString()

  override fun write(dos: DataOutputStream) {
    BlockWritable(addr.address).write(dos)
  }
}
