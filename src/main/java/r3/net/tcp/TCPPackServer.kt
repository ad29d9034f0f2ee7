/*
 * Serves the files of a pack to TCPPackClients: a TCPNode per accepted socket answers each
 * request {id, path, pos, size} with a JSON header of the same id and up to size bytes of that
 * file from pos, or with an error for an unknown path.
 */
package r3.net.tcp

import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

import r3.io.log
import r3.io.readMaxBytes
import r3.io.skipFullBytes
import r3.pack.Pack
import r3.pack.PackMap
import r3.thread.pthread

class TCPPackServer(
    pack: Pack,
    port: Int = 0,
    bindAddress: InetAddress = InetAddress.getLoopbackAddress(),
) : Closeable {
    private val map = PackMap(pack)
    private val serverSocket = ServerSocket(port, 50, bindAddress)
    private val nodes = ConcurrentHashMap.newKeySet<TCPNode>()

    val port: Int
        get() = serverSocket.localPort

    init {
        pthread {
            try {
                while (true) {
                    val node = TCPNode(serverSocket.accept()) { node, header, _ -> answer(node, header) }
                    nodes.add(node)
                    node.onClose = { nodes.remove(node) }
                }
            } catch (e: IOException) {
                if (!serverSocket.isClosed) log("TCPPackServer: $e")
            }
        }
    }

    private fun answer(node: TCPNode, header: ByteArray) {
        val request = JSONObject(String(header, Charsets.UTF_8))
        val answer = JSONObject().put("id", request.getLong("id"))
        val data = try {
            read(request.getString("path"), request.getLong("pos"), request.getInt("size"))
        } catch (e: IOException) {
            answer.put("error", e.message)
            ByteArray(0)
        }
        node.send(answer.toString().toByteArray(Charsets.UTF_8), data)
    }

    private fun read(path: String, pos: Long, size: Int): ByteArray {
        val content = map.get(path) ?: throw FileNotFoundException("Not found: $path")
        val arr = ByteArray(minOf(size.toLong(), content.length - pos).coerceAtLeast(0L).toInt())
        if (arr.isNotEmpty()) {
            content.createInputStream().use {
                it.skipFullBytes(pos)
                it.readMaxBytes(arr)
            }
        }
        return arr
    }

    override fun close() {
        serverSocket.close()
        nodes.forEach { it.close() }
    }
}
