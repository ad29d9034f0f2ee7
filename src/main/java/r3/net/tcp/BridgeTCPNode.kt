/*
 * Presents a virtual node whose traffic travels inside another node, the carrier, and is addressed
 * by a 32-byte peer key. Outgoing blocks are wrapped into carrier blocks with id -2 or -3, and a
 * close is signalled with id -4. Relayed blocks are rewritten to -5, -6 or -7 carrying the source
 * key and port. Inner blocks come in through receiveUnwrappedBlock once unwrapInnerBlock has
 * stripped the 45-byte route header. Both close paths set closeRequested first, so onClose runs
 * once, and then notify the handler through forceClose.
 */
package r3.net.tcp

import java.net.InetSocketAddress
import java.nio.ByteBuffer

class BridgeTCPNode(
    val carrierNode: TCPNode,
    val remotePeerKeyBytes: ByteArray,
    blockHandler: BlockHandler,
    virtualPort: Int,
) : TCPNode(
    null,
    blockHandler,
    InetSocketAddress(carrierNode.remoteAddress.address, 0),
    virtualPort
) {

    /**
     * Wraps the block as a normal (-2) carrier block; after close, blocks are dropped without
     * raising.
     */
    override fun send(block: TCPBlock) {
        if (isClosed()) return
        lastWriteMs = System.currentTimeMillis()
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, block, priority = false))
    }

    override fun sendPriority(block: TCPBlock) {
        if (isClosed()) return
        lastWriteMs = System.currentTimeMillis()
        carrierNode.sendPriority(wrapToPeerBlock(remotePeerKeyBytes, block, priority = true))
    }

    // Dispatches an inner block that arrived through the carrier to the block handler.
    fun receiveUnwrappedBlock(innerBlock: TCPBlock) {
        if (isClosed()) return
        lastActivityMs = System.currentTimeMillis()
        blockHandler.handle(this, innerBlock)
    }

    // Close requested by the remote peer: run onClose without sending a close block back.
    fun closeFromRemote() {
        if (closeRequested) return
        closeRequested = true
        val cb = onClose
        onClose = null
        try { cb?.invoke() } catch (_: Exception) {}
        forceClose()
    }

    /**
     * Only notifies the block handler; the carrier node is not closed here.
     */
    override fun forceClose() {
        blockHandler.onNodeClosed(this)
    }

    override fun close() {
        if (closeRequested) return
        closeRequested = true
        // best-effort: tell the remote peer we are closing
        if (!carrierNode.isClosed()) {
            try { carrierNode.sendPriority(createCloseToPeerBlock(remotePeerKeyBytes)) } catch (_: Exception) {}
        }
        // notify onClose callback
        val cb = onClose
        onClose = null
        try { cb?.invoke() } catch (_: Exception) {}
        forceClose()
    }


    /**
     * A bridge also counts as closed as soon as its carrier is, even if its own close never ran.
     */
    override fun isClosed(): Boolean = closeRequested || carrierNode.isClosed()

    override fun toString(): String =
        "BridgeNode ${remoteAddress.address.hostAddress}:$remotePort"

    companion object {
        /**
         * 32-byte key + 4-byte port + 8-byte inner id + 1 last flag = 45 bytes before the inner
         * data.
         */
        const val ROUTE_HEADER_SIZE = 45
        /**
         * Key plus port: the payload size of the -4 and -7 close blocks.
         */
        const val CLOSE_PAYLOAD_SIZE = 36

        // Wrap an arbitrary block destined for (targetPeerKeyBytes, 0).
        // Carrier block ID = -3 (priority) or -2 (normal); payload = targetKey(32)+virtualPort(4BE)+innerId(8BE)+innerLast(1)+innerData
        fun wrapToPeerBlock(targetPeerKeyBytes: ByteArray, inner: TCPBlock, priority: Boolean): TCPBlock {
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            // For a 10-byte inner block the payload is 55 bytes: key 0-31, port 32-35, id 36-43,
            // last flag 44, data 45-54.
            val payload = ByteArray(ROUTE_HEADER_SIZE + inner.data.size)
            targetPeerKeyBytes.copyInto(payload, 0)
            ByteBuffer.wrap(payload).apply {
                // The port field is written as 0 here; rewriteForRecipient later overwrites bytes
                // 32-35.
                putInt(32, 0)
                putLong(36, inner.id)
            }
            payload[44] = if (inner.last) 1 else 0
            inner.data.copyInto(payload, ROUTE_HEADER_SIZE)
            val carrierId = if (priority) -3L else -2L
            // The carrier block is always marked last; the inner block's own id and last flag
            // travel inside the payload.
            return TCPBlock(carrierId, payload, true)
        }

        // Create the close-to-peer control block (id -4) sent over the carrier before closing
        fun createCloseToPeerBlock(targetPeerKeyBytes: ByteArray): TCPBlock {
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val payload = ByteArray(CLOSE_PAYLOAD_SIZE)
            targetPeerKeyBytes.copyInto(payload, 0)
            return TCPBlock(-4L, payload, true)
        }

        // Create the close-from-peer notification block (id -7); sourceVirtualPort is written at [32:36]
        fun createCloseFromPeerBlock(sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int = 0): TCPBlock {
            require(sourcePeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val payload = ByteArray(CLOSE_PAYLOAD_SIZE)
            sourcePeerKeyBytes.copyInto(payload, 0)
            ByteBuffer.wrap(payload).putInt(32, sourceVirtualPort)
            return TCPBlock(-7L, payload, true)
        }

        // Extract the 32-byte peer key from the beginning of a carrier wrap-block payload
        fun extractPeerKeyBytes(block: TCPBlock): ByteArray? {
            if (block.data.size < 32) return null
            return block.data.copyOfRange(0, 32)
        }

        // Extract virtual port (bytes 32-35, big-endian int) from a carrier wrap-block payload
        fun extractVirtualPort(block: TCPBlock): Int {
            // -1 signals a payload too short to hold a port.
            if (block.data.size < CLOSE_PAYLOAD_SIZE) return -1
            return ByteBuffer.wrap(block.data, 32, 4).int
        }

        // Rewrite a received carrier block (id -2/-3/-4) for the final recipient:
        //   -2 -> -5, -3 -> -6, -4 -> -7
        // Sets [0:32] = sourcePeerKeyBytes and [32:36] = sourceVirtualPort.
        // Returns new TCPBlock, or null if not applicable.
        fun rewriteForRecipient(block: TCPBlock, sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int): TCPBlock? {
            // Unknown ids and wrong key lengths yield null rather than the exception the wrap
            // helpers raise through require.
            if (block.data.size < 32 || sourcePeerKeyBytes.size != 32) return null
            val newId = when (block.id) {
                -2L -> -5L
                -3L -> -6L
                -4L -> -7L
                else -> return null
            }
            // Short payloads are extended to 36 bytes; longer ones are rewritten in place.
            val payload = if (block.data.size >= CLOSE_PAYLOAD_SIZE) block.data else block.data.copyOf(CLOSE_PAYLOAD_SIZE)
            sourcePeerKeyBytes.copyInto(payload, 0)
            ByteBuffer.wrap(payload, 32, 4).putInt(sourceVirtualPort)
            return TCPBlock(newId, payload, true)
        }

        // Extract the inner block from a wrap-block payload.
        // Returns null if payload is too short.
        fun unwrapInnerBlock(block: TCPBlock): TCPBlock? {
            // The key and port at bytes 0-35 are ignored here; a payload of exactly 45 bytes gives
            // an inner block with empty data.
            if (block.data.size < ROUTE_HEADER_SIZE) return null
            val buf = ByteBuffer.wrap(block.data)
            val innerId = buf.getLong(36)
            val innerLast = block.data[44] != 0.toByte()
            val innerData = block.data.copyOfRange(ROUTE_HEADER_SIZE, block.data.size)
            return TCPBlock(innerId, innerData, innerLast)
        }
    }
}
