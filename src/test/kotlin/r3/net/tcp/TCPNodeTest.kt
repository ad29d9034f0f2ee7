/*
 * Holds shared helpers for the tcp and io tests, socketPair and waitFor, and tests TCPNode with
 * them. sendAll pushes eight kinds of content from one node; assertAllArrived checks that each
 * arrived whole. This happens once with the receiver holding content in memory and once with it
 * writing temp files. A further test feeds TCPBlockHandler blocks directly to check its stream
 * count, idle timeout and size limits.
 */
package r3.net.tcp

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.io.GenericWritable
import r3.source.FileSource

/** Two ends of a connected localhost socket. */
fun socketPair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
    val client = Socket(InetAddress.getLoopbackAddress(), server.localPort)
    // The client connects before accept, and accept returns the other end. Closing the listening
    // socket afterwards leaves both connected sockets open.
    client to server.accept()
}

/**
 * Polls every 10 ms. After 10 s, check throws IllegalStateException naming what was awaited.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

class TCPNodeTest {
    @TempDir
    lateinit var dir: Path

    private val big = ByteArray(200_000) { (it % 253).toByte() }
    /**
     * 65,536 bytes, a size that falls exactly on a power-of-two boundary.
     */
    private val exact = ByteArray(65536) { it.toByte() }

    /** Sends every form of content from a to b and returns what b's handler got, by header. */
    private fun sendAll(a: TCPNode, received: Map<String, ByteArray>): Map<String, ByteArray> {
        val file = dir.resolve("big.bin").toFile().apply { writeBytes(big) }
        // A send with only a header is expected to arrive with empty content.
        a.send("header".toByteArray())
        a.send("bytes".toByteArray(), big)
        a.send("exact".toByteArray(), exact)
        a.send("empty".toByteArray(), ByteArray(0))
        a.send("file".toByteArray(), file)
        a.send("source".toByteArray(), FileSource(file))
        a.send("writable".toByteArray(), GenericWritable(exact) { dos, arr -> dos.write(arr) })
        a.sendPriority("priority".toByteArray())
        // Each send uses its own header, so eight map keys mean eight distinct arrivals.
        waitFor("8 contents") { received.size == 8 }
        return received
    }

    private fun assertAllArrived(received: Map<String, ByteArray>) {
        val expected = mapOf("header" to ByteArray(0), "bytes" to big, "exact" to exact, "empty" to ByteArray(0),
            "file" to big, "source" to big, "writable" to exact, "priority" to ByteArray(0))
        assertEquals(expected.keys, received.keys)
        for ((k, v) in expected) assertContentEquals(v, received[k], k)
    }

    @Test
    fun `content sent by one node arrives whole in memory`() {
        val (sa, sb) = socketPair()
        val received = ConcurrentHashMap<String, ByteArray>()
        val a = TCPNode(sa)
        val b = TCPNode(sb) { _, header, content -> received[String(header)] = content }
        assertAllArrived(sendAll(a, received))
        val closes = AtomicInteger()
        b.onClose = { closes.incrementAndGet() }
        a.close()
        // Closing a makes b close in turn. The later b.close must not run onClose a second time.
        waitFor("b to close") { b.isClosed() }
        b.close()
        assertEquals(1, closes.get())
    }

    @Test
    fun `content sent by one node arrives whole as a file`() {
        val (sa, sb) = socketPair()
        val received = ConcurrentHashMap<String, ByteArray>()
        val tmp = dir.resolve("tmp").toFile().apply { mkdirs() }
        val a = TCPNode(sa)
        // With a temp folder the handler gets a File. A null file is taken as empty content.
        TCPNode(sb, tmp) { _, header, file -> received[String(header)] = file?.readBytes() ?: ByteArray(0) }
        assertAllArrived(sendAll(a, received))
        a.close()
        // Passes only once every temp file has been removed after its handler ran.
        waitFor("temp files to go") { tmp.list()!!.isEmpty() }
    }

    @Test
    fun `TCPBlockHandler refuses streams past its limits`() {
        val (sa, sb) = socketPair()
        val node = TCPNode(sa)
        val delivered = LinkedBlockingQueue<String>()
        val tmp = dir.resolve("tmp").toFile().apply { mkdirs() }
        val handler = TCPBlockHandler(tmp, maxConcurrentStreams = 2, maxStreamSize = 10, streamTimeoutMs = 200) { _, h, _ -> delivered.add(String(h)) }
        // Calls handle directly with node as the sender, so no bytes cross the socket.
        fun block(id: Long, s: String, last: Boolean = false) = handler.handle(node, TCPBlock(id, s.toByteArray(), last))

        // Streams 1 and 2 fill the limit of two. Stream 3 is refused, and its last block does not
        // reach the handler.
        block(1, "one"); block(2, "two"); block(3, "three"); block(3, "", last = true)
        assertEquals(2, handler.activeStreamsCount(node), "the third stream is refused")
        assertEquals(null, delivered.poll(), "and its last block is skipped")

        // 300 ms is more than the 200 ms timeout, so streams 1 and 2 count as idle when block 4
        // arrives.
        Thread.sleep(300)
        block(4, "four")
        assertEquals(1, handler.activeStreamsCount(node), "idle streams are pruned")
        // A pruned stream does not start again: its later blocks are dropped.
        block(1, "data"); block(1, "", last = true)
        assertEquals(null, delivered.poll(), "the rest of a pruned stream is skipped")

        // The first block of a stream is its header, so "four" is delivered and the 10 content
        // bytes exactly meet maxStreamSize.
        block(4, "0123456789")
        block(4, "", last = true)
        assertEquals("four", delivered.poll(1, TimeUnit.SECONDS))

        block(5, "five")
        // Eleven content bytes exceed the limit of 10. The node is closed, and the stream and its
        // file are removed.
        block(5, "01234567890")
        assertTrue(node.isClosed(), "a stream over maxStreamSize closes the node")
        waitFor("its file to go") { tmp.list()!!.isEmpty() }
        assertEquals(0, handler.activeStreamsCount(node))
        // The node wraps only sa, so the other end is closed here.
        sb.close()
    }
}
