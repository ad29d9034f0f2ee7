/*
 * Something that writes itself to a data stream; each type's companion read takes it back.
 */
package r3.io

import java.io.DataOutputStream

interface Writable {
	fun write(dos: DataOutputStream)
}
