/*
 * Makes any value Writable by handing it, with the stream, to the write function.
 */
package r3.io

import java.io.DataOutputStream

class GenericWritable<T>(val obj: T, val write: (DataOutputStream, T) -> Unit) : Writable {
	override fun write(dos: DataOutputStream) {
		write.invoke(dos, obj)
	}
}
