/*
 * Tests the stream wrappers of r3.io on a 100-byte array. The cases cover the size-limited stream,
 * the counting stream, a wrapper that does not close what it wraps, and a stream fed with byte
 * arrays from another thread. They also cover skipFullBytes on a file stream and the serialized
 * form of GenericWritable.
 */
package r3.io

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import r3.source.FileSource

class StreamsTest {
    /**
     * Each byte equals its index, so any value read shows the position it came from.
     */
    private val data = ByteArray(100) { it.toByte() }

    @Test
    fun `BoundedInputStream stops reads and skips at max`() {
        // The limit of 10 is spent as 1 read + 4 skipped + 5 read. That is why the 20-byte read
        // returns only 5.
        val bounded = BoundedInputStream(data.inputStream(), 10)
        assertEquals(0, bounded.read())
        assertEquals(4L, bounded.skip(4))
        val buf = ByteArray(20)
        assertEquals(5, bounded.read(buf))
        assertContentEquals(byteArrayOf(5, 6, 7, 8, 9), buf.copyOf(5))
        assertEquals(-1, bounded.read())
        assertEquals(-1, bounded.read(buf, 0, 4))
        // Once all 10 bytes are read, skip returns 0 instead of moving past the limit.
        assertEquals(0L, BoundedInputStream(data.inputStream(), 10).apply { read(ByteArray(10)) }.skip(5))
        assertEquals(0, bounded.available())
        // A max of -1 lifts the limit: all 100 bytes are read, and a skip of 500 stops at the 100
        // the source holds.
        assertContentEquals(data, BoundedInputStream(data.inputStream(), -1).readBytes())
        assertEquals(100L, BoundedInputStream(data.inputStream(), -1).skip(500))
    }

    @Test
    fun `BoundedInputStream restores its position on reset`() {
        // A max of 6 with 2 bytes skipped leaves bytes 2 to 5. Reset must rewind the limit count
        // along with the data, or the second readBytes would come back empty.
        val bounded = BoundedInputStream(data.inputStream(), 6)
        bounded.skip(2)
        bounded.mark(100)
        assertContentEquals(byteArrayOf(2, 3, 4, 5), bounded.readBytes())
        bounded.reset()
        assertContentEquals(byteArrayOf(2, 3, 4, 5), bounded.readBytes())
    }

    @Test
    fun `CountingInputStream counts what is read and skipped`() {
        val counting = CountingInputStream(data.inputStream())
        counting.read()
        counting.read(ByteArray(10))
        counting.skip(5)
        // 1 + 10 + 5 = 16 bytes, counting skipped bytes the same as read ones.
        assertEquals(16L, counting.count)
        counting.resetCount()
        counting.readBytes()
        // After resetCount, readBytes takes the remaining 100 - 16 = 84 bytes. The read at end of
        // stream returns -1 and adds nothing to the count.
        assertEquals(84L, counting.count)
        counting.read()
        assertEquals(84L, counting.count)
    }

    @Test
    fun `DoNotCloseInputStream leaves the wrapped stream open`() {
        val wrapped = data.inputStream().buffered()
        DoNotCloseInputStream(wrapped).use { assertEquals(0, it.read()) }
        // Reading 1 shows that the buffered stream stayed open and kept the position after the
        // byte read through the wrapper.
        assertEquals(1, wrapped.read())
        wrapped.close()
        assertThrows<IOException> { wrapped.read() }
    }

    @Test
    @Timeout(10)
    fun `ByteBlockInputStream reads arrays added from another thread in order`() {
        val stream = ByteBlockInputStream()
        // Part i holds i + 1 bytes starting at value i, so the 30 parts total 465 bytes.
        val parts = List(30) { i -> ByteArray(i + 1) { (i + it).toByte() } }
        thread { parts.forEach { stream.add(it) } }
        val expected = parts.fold(ByteArray(0)) { all, part -> all + part }
        // The reader reads byte by byte while the writer thread is still adding parts, so read
        // must wait for data and cross part boundaries in order. The timeout turns a hang into a
        // failure.
        assertContentEquals(expected, ByteArray(expected.size) { stream.read().toByte() })
        stream.close()
        assertEquals(-1, stream.read())

        val blocked = ByteBlockInputStream()
        var failure: Throwable? = null
        val reader = thread { failure = runCatching { blocked.read() }.exceptionOrNull() }
        // Polls until the reader is parked in read, so the interrupt lands while it is blocked.
        while (reader.state != Thread.State.WAITING) Thread.sleep(10)
        reader.interrupt()
        reader.join()
        assertIs<IOException>(failure)
        blocked.add(byteArrayOf(1))
        // The interrupted stream stays at end: an array added afterwards is not returned.
        assertEquals(-1, blocked.read())
    }

    @Test
    fun `skipFullBytes skips exactly n bytes and throws EOFException past the end of a file`(@TempDir dir: Path) {
        val file = File(dir.toFile(), "data").apply { writeBytes(data) }
        FileSource(file).createInputStream().use {
            it.skipFullBytes(99)
            assertEquals(99, it.read())
        }
        // Skipping 10 bytes past the end of the 100-byte file throws instead of stopping short.
        FileSource(file).createInputStream().use { assertThrows<EOFException> { it.skipFullBytes(file.length() + 10) } }
    }

    @Test
    fun `GenericWritable writes its object through its function`() {
        val written = GenericWritable("hi") { dos, s: String -> dos.writeUTF(s) }.serialize()
        // writeUTF writes a two-byte big-endian length (0, 2) followed by the bytes, and serialize
        // adds nothing around it.
        assertContentEquals(byteArrayOf(0, 2, 'h'.code.toByte(), 'i'.code.toByte()), written)
    }
}
