/*
 * Presents a remote file of known length as a sequential InputStream, fetching bytes through
 * TCPPackClient.readChunk starting at the current position. One buffer holds the last fetched
 * chunk with its file offset; reads copy from it and fetch again only when the position leaves
 * that window, which skip can cause because it only moves the position. Reads stop at length even
 * if a chunk holds more bytes, and after close reads and skips throw.
 */
package r3.net.tcp

import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

class TCPInputStream(
    val path: String,
    val length: Long,
    val client: TCPPackClient,
    val chunkSize: Int = DEFAULT_CHUNK_SIZE,
) : InputStream() {
    /**
     * Absolute file offset of the next byte to return; after skip it may lie outside the buffered
     * window.
     */
    private var pos: Long = 0
    private var buf: ByteArray = ByteArray(0)
    /**
     * File offset of buf[0], so the buffered window is [bufStartPos, bufStartPos + buf.size).
     */
    private var bufStartPos: Long = 0
    private var closed: Boolean = false

    companion object {
        const val DEFAULT_CHUNK_SIZE: Int = 64 * 1024
    }

    override fun read(): Int {
        val b = ByteArray(1)
        val n = read(b, 0, 1)
        // Masking with 0xFF turns a byte of -1 into 255, keeping -1 free to mean end of stream.
        return if (n <= 0) -1 else (b[0].toInt() and 0xFF)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        }
        // Argument checks run before the closed and end checks, so len 0 returns 0 even on a
        // closed or finished stream.
        if (len == 0) {
            return 0
        }
        if (closed) {
            throw IOException("Stream closed")
        }

        if (pos >= length) {
            return -1
        }

        // Ensure buffered chunk
        val bufEnd = bufStartPos + buf.size
        // Example: a 65536-byte chunk fetched at 0 covers pos 0..65535; once pos reaches 65536 the
        // next chunk is fetched at 65536.
        if (buf.isEmpty() || pos < bufStartPos || pos >= bufEnd) {
            val remaining = length - pos
            val want = min(chunkSize.toLong(), remaining).toInt()
            if (want <= 0) {
                return -1
            }

            val chunk = client.readChunk(path, pos, chunkSize)
            // An empty chunk ends the stream even when pos is still below length.
            if (chunk.isEmpty()) {
                return -1
            }

            buf = chunk
            bufStartPos = pos
        }

        val inBufOff = (pos - bufStartPos).toInt()
        val available = buf.size - inBufOff
        if (available <= 0) {
            return -1
        }

        // Example: length 100000, pos 70000, a 65536-byte chunk and len 50000 give canRead
        // min(50000, 65536, 30000) = 30000.
        val remainingFile = length - pos
        val canRead = min(
            len,
            min(available.toLong(), remainingFile).toInt()
        )
        if (canRead <= 0) return -1

        System.arraycopy(buf, inBufOff, b, off, canRead)
        pos += canRead.toLong()
        return canRead
    }

    override fun skip(n: Long): Long {
        if (closed) {
            throw IOException("Stream closed")
        }
        if (n <= 0) {
            return 0
        }
        // Clamping to the remaining length keeps pos from passing length, so skip returns 0 at the
        // end.
        val remaining = max(length - pos, 0L)
        val skip = min(n, remaining)
        pos += skip
        return skip
    }

    override fun available(): Int {
        if (closed || pos >= length) {
            return 0
        }
        val bufEnd = bufStartPos + buf.size
        // Counts only bytes already buffered, so 0 does not mean end of stream.
        return if (bufStartPos <= pos && pos < bufEnd) (bufEnd - pos).toInt() else 0
    }

    override fun close() {
        closed = true
        buf = ByteArray(0)
    }
}
