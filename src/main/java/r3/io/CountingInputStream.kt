/*
 * Counts bytes read or skipped through the wrapped stream; count keeps growing until resetCount
 * sets it back to zero.
 */
package r3.io

import java.io.FilterInputStream
import java.io.InputStream

class CountingInputStream(
	val istream: InputStream,
) : FilterInputStream(istream) {
	var count = 0L
	
	override fun read(): Int =
		super.read().also {
			if ( it != -1 )
				count += 1
		}
	
	/**
	 * FilterInputStream's read(ByteArray) calls this overload, so whole-array reads are counted
	 * here too.
	 */
	override fun read(b: ByteArray, off: Int, len: Int): Int =
		super.read(b, off, len).also {
			if ( it > 0 )
				count += it
		}
	
	override fun skip(n: Long): Long =
		super.skip(n).also {
			if ( it > 0 )
				count += it
		}
	
	fun resetCount() {
		count = 0
	}
}
