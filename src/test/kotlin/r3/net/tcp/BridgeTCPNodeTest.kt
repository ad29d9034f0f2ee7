/*
 * Tests BridgeTCPNode, a virtual node whose blocks travel over a TCPNode carrier. One test sends
 * real content across a localhost socket pair. An interceptor on the receiving carrier records
 * each bridge block and passes its inner block to the receiving bridge. The other test drives the
 * static helpers that wrap, rewrite, unwrap and inspect blocks, including malformed ones.
 */
package r3.net.tcp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BridgeTCPNodeTest {
    /**
     * bridgeA is built with keyB and bridgeB with keyA, so every carrier block can be checked for
     * the key it names.
     */
    private val keyA = ByteArray(32) { 1 }
    private val keyB = ByteArray(32) { 2 }

    @Test
    fun `a virtual node sends content through its carrier`() {
        val (sa, sb) = socketPair()
        val carrierA = TCPNode(sa)
        val carrierB = TCPNode(sb)
        val received = LinkedBlockingQueue<Pair<String, ByteArray>>()
        val bridgeA = BridgeTCPNode(carrierA, keyB, SimpleBlockHandler(), 7)
        val bridgeB = BridgeTCPNode(carrierB, keyA, SimpleBlockHandler { _, h, c -> received.add(String(h) to c) }, 7)
        val carrierBlocks = LinkedBlockingQueue<TCPBlock>()
        // In this test the interceptor is the only path from carrierB to bridgeB. Without it,
        // nothing would reach the receiving handler.
        carrierB.bridgeBlockInterceptor = { _, block ->
            carrierBlocks.add(block)
            BridgeTCPNode.unwrapInnerBlock(block)?.let { bridgeB.receiveUnwrappedBlock(it) }
        }
        val content = ByteArray(150_000) { (it % 241).toByte() }

        bridgeA.send("hello".toByteArray(), content)

        val (header, got) = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("hello", header)
        assertContentEquals(content, got)
        // Every carrier block sent for content has id -2 and carries keyB, the key given to
        // bridgeA.
        assertTrue(carrierBlocks.all { it.id == -2L && BridgeTCPNode.extractPeerKeyBytes(it).contentEquals(keyB) })

        val closes = LinkedBlockingQueue<Int>()
        bridgeA.onClose = { closes.add(1) }
        bridgeA.close()
        // The second close must do nothing more, so onClose runs once (checked below).
        bridgeA.close()
        // The close travels as a carrier block with id -4 that names the same peer key.
        waitFor("the close block") { carrierBlocks.any { it.id == -4L } }
        assertContentEquals(keyB, BridgeTCPNode.extractPeerKeyBytes(carrierBlocks.last()))
        assertEquals(listOf(1), closes.toList())
        // Closing the bridge leaves its carrier open, so the carrier is closed separately.
        assertTrue(bridgeA.isClosed() && !carrierA.isClosed())
        carrierA.close()
    }

    @Test
    fun `carrier blocks are rewritten for their recipient`() {
        // A wrapped block gets id -3 with priority and -2 without, as the check below shows.
        val wrapped = BridgeTCPNode.wrapToPeerBlock(keyB, TCPBlock(42, "data".toByteArray(), true), priority = true)
        assertEquals(-3L, wrapped.id)
        // Rewriting puts keyA in place of the key and adds virtual port 9. The id changes from -3
        // to -6, from -2 to -5, and the close block becomes -7. The inner block keeps its id, data
        // and last flag.
        val rewritten = BridgeTCPNode.rewriteForRecipient(wrapped, keyA, 9)!!
        assertEquals(-6L, rewritten.id)
        assertContentEquals(keyA, BridgeTCPNode.extractPeerKeyBytes(rewritten))
        assertEquals(9, BridgeTCPNode.extractVirtualPort(rewritten))
        val inner = BridgeTCPNode.unwrapInnerBlock(rewritten)!!
        assertEquals(42L to "data", inner.id to String(inner.data))
        assertTrue(inner.last)

        val close = BridgeTCPNode.rewriteForRecipient(BridgeTCPNode.createCloseToPeerBlock(keyB), keyA, 3)!!
        assertEquals(-7L to 3, close.id to BridgeTCPNode.extractVirtualPort(close))
        assertEquals(-2L to -5L, BridgeTCPNode.wrapToPeerBlock(keyB, TCPBlock(1, ByteArray(0), false), false).let {
            it.id to BridgeTCPNode.rewriteForRecipient(it, keyA, 0)!!.id
        })
        // A block with an ordinary id, or a recipient key of 31 bytes, gives null instead of a
        // rewritten block.
        assertNull(BridgeTCPNode.rewriteForRecipient(TCPBlock(5, ByteArray(40), true), keyA, 0))
        assertNull(BridgeTCPNode.rewriteForRecipient(wrapped, ByteArray(31), 0))
        // Data that is too short makes each helper return null or -1 rather than throw: 31 bytes
        // for the key, 35 for the port and 44 for the inner block.
        assertNull(BridgeTCPNode.extractPeerKeyBytes(TCPBlock(-2, ByteArray(31), true)))
        assertEquals(-1, BridgeTCPNode.extractVirtualPort(TCPBlock(-2, ByteArray(35), true)))
        assertNull(BridgeTCPNode.unwrapInnerBlock(TCPBlock(-2, ByteArray(44), true)))
    }
}
