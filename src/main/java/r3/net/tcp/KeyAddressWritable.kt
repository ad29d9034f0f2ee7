/*
 * Serializes a one-byte method tag, a Key256 and a socket address, in that order; read must
 * consume the fields in the same order that write emits them.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress

import r3.io.Writable
import r3.key.Key256

class KeyAddressWritable(val method:Byte, val key:Key256, val addr:InetSocketAddress):Writable {
  companion object {
    fun read(dis: DataInputStream): KeyAddressWritable {
      val method = dis.read().toByte()
      val key = Key256.read(dis)
      val addr = InetSocketAddressWritable.read(dis).addr
      return KeyAddressWritable(method, key, addr)
    }
  }

  override fun write(dos: DataOutputStream) {
    // Only the low 8 bits are written.
    dos.write(method.toInt())
    key.write(dos)
    InetSocketAddressWritable(addr).write(dos)
  }
}
