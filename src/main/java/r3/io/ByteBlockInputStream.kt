/*
 * Presents byte arrays queued through add as one continuous stream, read a byte at a time. The
 * deque holds at most ten arrays, so add blocks while it is full and read blocks until the next
 * array arrives; it starts empty, so the first read takes the first array added.
 */
package r3.io

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingDeque

class ByteBlockInputStream(): InputStream() {
	private val deque = LinkedBlockingDeque<ByteArray>(10)
	private var bais = ByteArrayInputStream(ByteArray(0))
	private var close = false
	
	override fun read(): Int {
		if ( close ) return -1
		var x = bais.read()
		if ( x < 0 ) {
			try {
				bais = ByteArrayInputStream(deque.takeFirst())
			} catch (e: InterruptedException) {
				log("ByteBlockInputStream: $e")
				close()
				throw IOException("Read Thread Interrupted")
			}
			x = bais.read()
		}
		return x
	}
	
	fun add(arr: ByteArray) = deque.putLast(arr)
	
	override fun close() {
		close = true
	}
}
