/*
 * Rebuilds content in memory. A lone last block is a header with empty content; otherwise the
 * first block of an id is the header and the following blocks, up to the last, are the content,
 * which contentHandler then gets whole. Open streams are counted per node and dropped when the
 * node closes.
 */
package r3.net.tcp

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

class SimpleBlockHandler(
    val contentHandler: (node: TCPNode, header: ByteArray, content: ByteArray) -> Unit = { _, _, _ -> },
) : BlockHandler {
    private class Stream(val header: ByteArray) {
        val content = ByteArrayOutputStream()
    }

    private val streamsMap = ConcurrentHashMap<TCPNode, ConcurrentHashMap<Long, Stream>>()

    override fun handle(node: TCPNode, block: TCPBlock) {
        val streams = streamsMap.computeIfAbsent(node) { ConcurrentHashMap() }
        val stream = streams[block.id]
        if (stream == null) {
            if (block.last) {
                contentHandler(node, block.data, ByteArray(0))
            } else {
                streams[block.id] = Stream(block.data)
                node.notifyTransferState()
            }
            return
        }
        stream.content.write(block.data)
        if (block.last) {
            streams.remove(block.id)
            node.notifyTransferState()
            contentHandler(node, stream.header, stream.content.toByteArray())
        }
    }

    override fun activeStreamsCount(node: TCPNode): Int = streamsMap[node]?.size ?: 0

    override fun onNodeClosed(node: TCPNode) {
        streamsMap.remove(node)
    }
}
