/*
 * Writes byte chunks to an output stream on a daemon thread so callers do not wait on storage.
 * write puts chunks into a bounded queue, waiting up to 30 seconds for room, and the writer thread
 * passes each chunk to onChunk before writing it. An empty array is the stop signal, so writing an
 * empty array also ends the writer. close drains, stops and rethrows any writer error, while
 * delete drops pending chunks and removes the file.
 */
package r3.net.tcp

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import r3.io.log

class TCPFileStream(
    val file: File,
    private val out: OutputStream,
    val deleteOnClose: Boolean = true,
    val onChunk: ((ByteArray) -> Unit)? = null
): Closeable {
    /**
     * Bounded to 256 chunks, which is what makes a stalled disk push back on write.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(256)

    @Volatile
    private var closed = false

    /**
     * Set by the writer thread and read by write and close on other threads.
     */
    @Volatile
    private var writeError: Throwable? = null

    // Drains the queue into the output stream; an empty chunk ends it
    private val writerThread = thread(isDaemon = true, name = "FileStreamWriter") {
        try {
            while (true) {
                // Polling with a 100 ms timeout lets the thread notice closed even if the stop
                // signal never got into the queue.
                if (closed && queue.isEmpty()) break
                val chunk = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (chunk.isEmpty()) break
                try {
                    // onChunk errors are logged only; the chunk is still written.
                    onChunk?.invoke(chunk)
                } catch (t: Throwable) {
                    log("TCPFileStream onChunk error: $t")
                }
                out.write(chunk)
            }
        } catch (t: Throwable) {
            writeError = t
        } finally {
            try { out.close() } catch (_: Exception) {}
        }
    }

    @Throws(FileNotFoundException::class)
    constructor(
        file: File,
        append: Boolean = false,
        deleteOnClose: Boolean = true,
        onChunk: ((ByteArray) -> Unit)? = null
    ) : this(file, FileOutputStream(file, append).buffered(512 * 1024), deleteOnClose, onChunk)

    fun write(data: ByteArray) {
        val err = writeError
        // A writer failure shows up only on the next write or close.
        if (err != null) throw err
        if (!queue.offer(data, 30, TimeUnit.SECONDS)) {
            throw IOException("FileStream write queue full (storage stalled)")
        }
    }

    override fun close() {
        closed = true
        // offer does not wait, so on a full queue the signal is lost and the writer stops once
        // closed is set and the queue drains.
        queue.offer(ByteArray(0))
        try { writerThread.join() } catch (_: Exception) {}
        val err = writeError
        if (err != null) throw err
    }

    fun delete() {
        closed = true
        // Clearing first drops unwritten chunks and leaves room for the stop signal.
        queue.clear()
        queue.offer(ByteArray(0))
        // Waits at most one second, then closes out regardless.
        try { writerThread.join(1000) } catch (_: Exception) {}
        try { out.close() } catch (_: Exception) {}
        try {
            if (file.exists()) {
                val attempts = 5
                var deleted = false
                // Five tries 50 ms apart, about a quarter second, then deleteOnExit as a fallback.
                repeat(attempts) {
                    if (!file.exists()) {
                        deleted = true
                    } else if (file.delete()) {
                        deleted = true
                    } else {
                        try { Thread.sleep(50) } catch (_: Exception) {}
                    }
                }
                if (!deleted) {
                    try { file.deleteOnExit() } catch (_: Exception) {}
                    log("TCPFileStream: unable to delete temp file after retries: $file")
                }
            }
        } catch (e: Exception) {
            log("TCPFileStream: exception deleting temp file $file: $e")
        }
    }
}
