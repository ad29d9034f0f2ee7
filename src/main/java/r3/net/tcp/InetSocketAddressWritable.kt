/*
 * Serializes a socket address as raw address bytes in a BlockWritable frame followed by a 4-byte
 * port, read back in the same order. It also gives the address ordering, equality and hashing, so
 * it can serve as a map or sorted key.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

import r3.io.Writable
import r3.net.compare
import r3.source.BlockWritable

class InetSocketAddressWritable(val addr:InetSocketAddress): Comparable<InetSocketAddressWritable>,Writable {

	override fun compareTo(other: InetSocketAddressWritable) = this.addr.compare(other.addr)

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as InetSocketAddressWritable

		// Equality follows compareTo: two values are equal exactly when the compare extension
		// reports 0.
		if (this.addr.compare(other.addr) != 0) return false

		return true
	}

	override fun hashCode(): Int {
		// Hashes the address bytes by content, so equal addresses held in different InetAddress
		// instances hash alike.
		return this.addr.address.address.contentHashCode() xor this.addr.port.hashCode()
	}

	override fun toString(): String {
		return addr.toString()
	}

	companion object {
		fun read(dis: DataInputStream): InetSocketAddressWritable {
			return InetSocketAddressWritable(
				InetSocketAddress(InetAddress.getByAddress(BlockWritable.read(dis).arr), dis.readInt())
			)
		}
	}

	override fun write(dos: DataOutputStream) {
		BlockWritable(addr.address.address).write(dos)
		dos.writeInt(addr.port)
	}
}
