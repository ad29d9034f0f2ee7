/*
 * Wraps a stream so that at most max bytes can be read or skipped, and reports end of stream once
 * pos reaches that limit; a negative max removes the limit. Mark and reset are passed to the
 * wrapped stream, while pos is saved and restored alongside.
 */
package r3.io

import java.io.InputStream
import kotlin.math.min

class BoundedInputStream(
	private val istream: InputStream,
	private val max: Long = Long.MAX_VALUE,
) : InputStream() {
	private var pos = 0L
	private var mark = -1L
	
	override fun read(): Int {
		if ( 0 <= max && max <= pos ) return -1
		return istream.read().also { pos++ }
	}
	
	override fun read(b: ByteArray): Int {
		return read(b, 0, b.size)
	}
	
	override fun read(b: ByteArray, off: Int, len: Int): Int {
		if ( 0 <= max && max <= pos ) return -1
		// Caps the request at the bytes left: with max 10, pos 8 and len 4, at most 2 bytes are
		// read.
		val maxRead = if ( max >= 0 ) min(len.toLong(), max - pos) else len.toLong()
		return istream.read(b, off, maxRead.toInt()).takeIf { it != -1 }?.also { pos += it } ?: -1
	}
	
	override fun skip(n: Long): Long {
		val toSkip = if ( max >= 0 ) n.coerceAtMost(max - pos) else n
		return istream.skip(toSkip).also { pos += it }
	}
	
	override fun available(): Int {
		return if ( 0 <= max && max <= pos ) 0 else istream.available()
	}
	
	override fun toString(): String = istream.toString()
	
	override fun close() = istream.close()
	
	override fun reset() {
		istream.reset()
		pos = mark
	}
	
	override fun mark(readlimit: Int) {
		istream.mark(readlimit)
		mark = pos
	}
	
	override fun markSupported(): Boolean = istream.markSupported()
}
