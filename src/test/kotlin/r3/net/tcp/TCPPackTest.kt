/*
 * Tests TCPPackServer and TCPPackClient over loopback, along with the address writables of the
 * package. The server serves a RAMPack. TCPContent and TCPInputStream read its files through the
 * client whole, after a skip, and in chunks, and a missing file is expected to fail. Each address
 * writable is checked by serializing it and reading it back, and the socket address writable by
 * its ordering.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import r3.content.BinaryContent
import r3.content.ContentMeta
import r3.io.Writable
import r3.io.serialize
import r3.key.Key256
import r3.pack.RAMPack

class TCPPackTest {
    @Test
    fun `files of a pack are read over TCP`() {
        // Multiplying by 31 varies the bytes so that a shifted offset would show up as a mismatch.
        val big = ByteArray(200_000) { (it * 31 % 256).toByte() }
        val pack = RAMPack(BinaryContent(big, "big.bin", "bin"), BinaryContent("small".toByteArray(), "s.txt", "txt"))
        TCPPackServer(pack).use { server ->
            TCPPackClient(Socket(InetAddress.getLoopbackAddress(), server.port)).use { client ->
                val content = TCPContent(ContentMeta("big.bin", "bin", big.size.toLong(), 0), client)
                assertContentEquals(big, content.createInputStream().readBytes())
                assertEquals("small", String(TCPContent(ContentMeta("s.txt", "txt", 5, 0), client).createInputStream().readBytes()))
                content.createInputStream().use {
                    assertEquals(100_000L, it.skip(100_000))
                    // read returns a value from 0 to 255, so the signed byte is masked before
                    // comparing.
                    assertEquals(big[100_000].toInt() and 0xFF, it.read())
                    assertContentEquals(big.copyOfRange(100_001, big.size), it.readBytes())
                    // At the end of the file, skip returns 0.
                    assertEquals(0L, it.skip(1))
                }
                // Asking s.txt, which is 5 bytes long, for a chunk with 5 and 10 returns an empty
                // array rather than failing.
                assertContentEquals(ByteArray(0), client.readChunk("s.txt", 5, 10))
                // A file the pack does not hold fails with IOException on the first read.
                assertThrows<IOException> { TCPInputStream("missing.txt", 10, client).read() }
            }
        }
    }

    /**
     * Serializes w and parses the bytes back with the type's own read function.
     */
    private fun <T : Writable> roundTrip(w: T, read: (DataInputStream) -> T): T = read(DataInputStream(w.serialize().inputStream()))

    @Test
    fun `address writables read back what they wrote`() {
        // Covers both an IPv4 and an IPv6 address.
        for (host in listOf("10.1.2.3", "fe80::1")) {
            val addr = InetAddress.getByName(host)
            assertEquals(addr, roundTrip(InetAddressWritable(addr), InetAddressWritable::read).addr)
            val socketAddr = InetSocketAddressWritable(InetSocketAddress(addr, 4000))
            assertEquals(socketAddr, roundTrip(socketAddr, InetSocketAddressWritable::read))
            val key = Key256(ByteArray(32) { it.toByte() })
            val keyAddr = roundTrip(KeyAddressWritable(7, key, socketAddr.addr), KeyAddressWritable::read)
            assertEquals(Triple(7.toByte(), key, socketAddr.addr), Triple(keyAddr.method, keyAddr.key, keyAddr.addr))
        }
    }

    @Test
    fun `socket addresses order by address, then port`() {
        fun w(host: String, port: Int) = InetSocketAddressWritable(InetSocketAddress(InetAddress.getByName(host), port))
        val sorted = listOf(w("10.0.0.2", 1), w("10.0.0.1", 9), w("10.0.0.200", 5), w("10.0.0.1", 2))
        assertEquals(listOf(w("10.0.0.1", 2), w("10.0.0.1", 9), w("10.0.0.2", 1), w("10.0.0.200", 5)), sorted.sorted())
        assertEquals(w("10.0.0.1", 2).hashCode(), w("10.0.0.1", 2).hashCode())
    }
}
