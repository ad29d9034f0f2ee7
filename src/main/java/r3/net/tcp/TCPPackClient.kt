/*
 * Reads the files of a pack that a TCPPackServer serves, over one TCPNode. Each readChunk sends a
 * JSON request {id, path, pos, size} and waits for the answer of that id: a JSON header, with an
 * error for an unknown path, and the bytes as content.
 */
package r3.net.tcp

import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

class TCPPackClient(socket: Socket, val timeoutMs: Long = 30_000L) : Closeable {
    private val pending = ConcurrentHashMap<Long, CompletableFuture<Pair<JSONObject, ByteArray>>>()
    private val nextId = AtomicLong()

    private val node = TCPNode(socket) { _, header, content ->
        val answer = JSONObject(String(header, Charsets.UTF_8))
        pending.remove(answer.getLong("id"))?.complete(answer to content)
    }.apply {
        onClose = { pending.values.forEach { it.completeExceptionally(IOException("Connection closed")) } }
    }

    /**
     * Up to size bytes of the file at path, from pos; empty past its end.
     */
    fun readChunk(path: String, pos: Long, size: Int): ByteArray {
        if (node.isClosed()) throw IOException("Connection closed")
        val id = nextId.incrementAndGet()
        val future = CompletableFuture<Pair<JSONObject, ByteArray>>()
        pending[id] = future
        val request = JSONObject().put("id", id).put("path", path).put("pos", pos).put("size", size)
        node.send(request.toString().toByteArray(Charsets.UTF_8))
        val (answer, content) = try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw e.cause as? IOException ?: IOException(e.cause)
        } catch (e: TimeoutException) {
            pending.remove(id)
            throw IOException("No answer for $path within $timeoutMs ms")
        }
        if (answer.has("error")) throw IOException(answer.getString("error"))
        return content
    }

    override fun close() = node.close()
}
