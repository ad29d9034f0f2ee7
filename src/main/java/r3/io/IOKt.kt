@file:JvmName("IOKt")

/*
 * Small helpers shared by the packs, the stream wrappers and the TCP nodes: logging, path and
 * extension handling, exact skips and reads, and the Writable and BigInteger round trips.
 */
package r3.io

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.net.Socket
import java.net.SocketException

import r3.source.BlockWritable

/**
 * Writes one line to standard error; an exception is written as its toString.
 */
fun log(msg: Any?) {
	System.err.println(msg)
}

/**
 * The text after the last '.' of the last path segment, or "" when that segment has none; for
 * example "img/a.b/logo.PNG" gives "PNG" and "a.b/readme" gives "".
 */
fun getExtension(path: String): String =
	path.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "")

/**
 * The absolute, normalised path with '/' separators on every platform.
 */
fun File.consistentPath(): String = absoluteFile.normalize().path.replace('\\', '/')

/**
 * Skips exactly n bytes or throws EOFException when the stream ends first.
 */
fun InputStream.skipFullBytes(n: Long) {
	if (n <= 0) return
	skipNBytes(n - 1)
	if (read() < 0) throw EOFException()
}

fun Writable.serialize(): ByteArray {
	val baos = ByteArrayOutputStream()
	DataOutputStream(baos).use { write(it) }
	return baos.toByteArray()
}

/**
 * Writes the two's-complement bytes as a length-prefixed block, which readBigInteger reads back.
 */
fun BigInteger.write(dos: DataOutputStream) = BlockWritable(toByteArray()).write(dos)

fun DataInputStream.readBigInteger(): BigInteger = BigInteger(BlockWritable.read(this).arr)

/**
 * Closes each item in turn; an error from one does not stop the others.
 */
fun Array<out Closeable>.closeAll() {
	for (c in this) {
		try { c.close() } catch (_: Exception) {}
	}
}

/**
 * True for the errors that an ended connection gives: the end of the stream, or a socket error
 * once the socket is closed.
 */
fun isNormalSocketClose(e: Throwable, socket: Socket): Boolean =
	e is EOFException || (e is SocketException && socket.isClosed)

/**
 * Reads until arr is full or the stream ends, and returns the count: 0 for an ended stream, never
 * -1.
 */
fun InputStream.readMaxBytes(arr: ByteArray): Int = readNBytes(arr, 0, arr.size)
