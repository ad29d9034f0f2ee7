/*
 * Reassembles multi-block transfers from each TCPNode into files and hands finished content to
 * contentHandler. A block whose id has no open stream is delivered at once if it is the last one;
 * otherwise its data becomes the stream's header and a TCPFileStream is opened for that node and
 * id. Later blocks are queued to that file stream until the last block closes it and delivers the
 * header with the file. Streams idle past streamTimeoutMs, larger than maxStreamSize, or refused
 * past maxConcurrentStreams, are dropped and their ids marked dead so their remaining blocks are
 * skipped. Each per-node map is guarded by synchronizing on the map itself.
 */
package r3.net.tcp

import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

import r3.io.log
import r3.util.srnd

/**
 * fileStreamFactory gets the node and the header data and may return a stream over an existing
 * file; that file's length then seeds bytesWritten, so resumed bytes count toward maxStreamSize.
 */
class TCPBlockHandler(
    private val tmpDir: File,
    private val maxConcurrentStreams: Int = 10,
    private val maxStreamSize: Long = 1024L * 1024L * 1024L,
    private val streamTimeoutMs: Long = 5 * 60 * 1000L,
    val fileStreamFactory: ((TCPNode, ByteArray) -> TCPFileStream)? = null,
    @Volatile var onStreamProgress: ((TCPNode, Long, ByteArray, Long) -> Unit)? = null,
    val contentHandler: (TCPNode, ByteArray, File?) -> Unit
): BlockHandler {

    /**
     * lastWrite drives stale pruning, and lastProgressReport throttles onStreamProgress; header is
     * never written to the file.
     */
    private class StreamData(
        val header: ByteArray,
        val fileStream: TCPFileStream,
        var lastWrite: Long,
        var bytesWritten: Long = 0L,
        var lastProgressReport: Long = 0L
    )

    /**
     * The outer map is concurrent but each inner HashMap is not, so every read or change of an
     * inner map holds its lock.
     */
    private val streamsMap = ConcurrentHashMap<TCPNode, HashMap<Long, StreamData>>()

    // Stream ids whose remaining blocks are ignored (pruned, refused or over the size limit)
    private val deadStreams = ConcurrentHashMap<TCPNode, MutableSet<Long>>()

    private fun streamsFor(node: TCPNode) = streamsMap.computeIfAbsent(node) { HashMap() }
    /**
     * A concurrent key set, so dead ids are checked and changed without a lock.
     */
    private fun deadFor(node: TCPNode) = deadStreams.computeIfAbsent(node) { ConcurrentHashMap.newKeySet() }

    override fun activeStreamsCount(node: TCPNode): Int {
        val map = streamsMap[node] ?: return 0
        return synchronized(map) { map.size }
    }

    private fun createTempFile(): File {
        // On failure a name is built from 32 random bytes under tmpDir; the file itself is created
        // later when TCPFileStream opens it.
        return try {  File.createTempFile("r3tmp_", null, tmpDir) } catch (e: Exception) {
            val uid = BigInteger(1, srnd.getByteArray(32)).toString(32)
            tmpDir.resolve(uid)
        }

    }

    /**
     * Runs only from handle, so a node's streams are pruned only when that node sends another
     * block.
     */
    private fun pruneStaleStreams(node: TCPNode) {
        val map = streamsMap[node] ?: return
        val dead = deadFor(node)
        val now = System.currentTimeMillis()
        val toRemove = ArrayList<Long>()
        val removedData = ArrayList<StreamData>()
        synchronized(map) {
            for ((id, sd) in map) {
                if ((now - sd.lastWrite) > streamTimeoutMs) toRemove.add(id)
            }
            for (id in toRemove) {
                val sd = map.remove(id)
                if (sd != null) {
                    removedData.add(sd)
                    // The dead set is emptied wholesale once it holds more than 200 ids.
                    if (dead.size > 200) dead.clear()
                    dead.add(id)
                    log("TCPBlockHandler: pruning stale stream $id")
                }
            }
        }
        // Closing happens outside the lock because close and delete wait for the writer thread.
        for (sd in removedData) {
            try { if (sd.fileStream.deleteOnClose) sd.fileStream.delete() else sd.fileStream.close() } catch (_: Exception) {}
        }
        if (removedData.isNotEmpty()) node.notifyTransferState()
    }

    override fun handle(node: TCPNode, block: TCPBlock) {
        try {
            pruneStaleStreams(node)
            val dead = deadFor(node)
            // Blocks of a dead stream are dropped; its last block clears the id so the id can open
            // a new stream later.
            if (block.id in dead) {
                if (block.last) dead.remove(block.id)
                return
            }
            val map = streamsFor(node)
            val streamData: StreamData? = synchronized(map) { map[block.id] }
            if (streamData == null) {
                if (block.last) {
                    // Single-block content is delivered without a file
                    contentHandler(node, block.data, null)
                } else {
                    synchronized(map) {
                        // The limit check and the insert share one lock, so two first blocks
                        // racing at max - 1 cannot both get in.
                        if (map.size >= maxConcurrentStreams) {
                            dead.add(block.id)
                            throw IOException("Too many concurrent streams (max $maxConcurrentStreams)")
                        }
                        val fs = fileStreamFactory?.invoke(node,block.data) ?: TCPFileStream(createTempFile())
                        val initialBytes = if (fs.file.exists()) fs.file.length() else 0L
                        map[block.id] = StreamData(block.data, fs, System.currentTimeMillis(), initialBytes)
                    }
                    node.notifyTransferState()
                }
            } else {
                // Throws if the writer thread has failed or the queue stays full for 30 seconds;
                // the catch below then removes the stream.
                streamData.fileStream.write(block.data)
                val now = System.currentTimeMillis()
                streamData.lastWrite = now
                streamData.bytesWritten += block.data.size

                // With the default 1 GiB limit, a resumed file 100 bytes short plus a 200-byte
                // block exceeds it, so the id is marked dead and the node closed.
                if (streamData.bytesWritten > maxStreamSize) {
                    dead.add(block.id)
                    val err = IOException("Stream size limit exceeded ($maxStreamSize bytes)")
                    log("TCPBlockHandler: $err")
                    node.close()
                    throw err
                }

                // The first data block always reports because lastProgressReport starts at 0, and
                // the last block always reports so the final total is seen.
                if ((now - streamData.lastProgressReport >= 250L) || block.last) {
                    streamData.lastProgressReport = now
                    try {
                        onStreamProgress?.invoke(node, block.id, streamData.header, streamData.bytesWritten)
                    } catch (_: Exception) {}
                }

                if (block.last) {
                    // Removed before delivery so the transfer state reported no longer counts this
                    // stream.
                    synchronized(map) { map.remove(block.id) }
                    node.notifyTransferState()
                    try {
                        // Waits for queued chunks to be written and rethrows any writer error, in
                        // which case contentHandler is skipped and the error logged.
                        streamData.fileStream.close()
                        try { if (streamData.fileStream.deleteOnClose) streamData.fileStream.file.deleteOnExit() } catch (_: Exception) {}
                        contentHandler(node, streamData.header, streamData.fileStream.file)
                        if (streamData.fileStream.deleteOnClose) streamData.fileStream.delete()
                    } catch (e: Exception) {
                        log("TCPBlockHandler: error delivering final file to handler: $e")
                    } finally {
                        try { if (streamData.fileStream.deleteOnClose) streamData.fileStream.delete() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            // On any failure the block's stream, if still open, is removed, closed and its file
            // deleted when deleteOnClose is set.
            log("TCPBlockHandler: $e")
            try {
                val sdRemoved = streamsMap[node]?.let { m ->
                    synchronized(m) { m.remove(block.id) }
                }
                if (sdRemoved != null) {
                    node.notifyTransferState()
                    try { sdRemoved.fileStream.close() } catch (_: Exception) {}
                    try { if (sdRemoved.fileStream.deleteOnClose) sdRemoved.fileStream.file.delete() } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }

    override fun onNodeClosed(node: TCPNode) {
        // Removing the node's map means a later block from the same node starts with a fresh map.
        deadStreams.remove(node)
        val map = streamsMap.remove(node) ?: return
        val streamsToClean = synchronized(map) {
            val list = map.values.toList()
            map.clear()
            list
        }
        for (sd in streamsToClean) {
            try {
                if (sd.fileStream.deleteOnClose) {
                    sd.fileStream.delete()
                } else {
                    sd.fileStream.close()
                }
            } catch (_: Exception) { }
        }
        node.notifyTransferState()
    }

    override fun close() {
        // Iterates over a snapshot because onNodeClosed removes keys.
        for (node in streamsMap.keys.toList()) {
            onNodeClosed(node)
        }
    }
}
