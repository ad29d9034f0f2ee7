/*
 * Forwards every read, skip, mark and reset to the wrapped stream but ignores close, so the
 * wrapped stream stays open when a consumer closes this wrapper, for example at the end of a use
 * block.
 */
package r3.io

import java.io.InputStream

// Do not close underlying stream.
class DoNotCloseInputStream(
	private val istream: InputStream,
) : InputStream() {
	override fun read(): Int = istream.read()
	
	override fun read(b: ByteArray): Int {
		return istream.read(b, 0, b.size)
	}
	
	override fun read(b: ByteArray, off: Int, len: Int): Int = istream.read(b, off, len)
	
	override fun skip(n: Long): Long = istream.skip(n)
	
	override fun available(): Int = istream.available()
	
	override fun close() {
		// Do not close the underlying stream.
	}
	
	override fun reset() = istream.reset()
	
	override fun mark(readlimit: Int) = istream.mark(readlimit)
	
	override fun markSupported(): Boolean = istream.markSupported()
}
