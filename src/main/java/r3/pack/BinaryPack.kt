/*
 * Reads and writes a pack format made of one or more blocks. Each block is a fixed header, a
 * CRC32-checked index table, and then the concatenated payload bytes of its active entries. The
 * constructor scans the source block by block in a single forward pass. Active rows become
 * PackEntry objects that remember their absolute byte offset, and deleted rows drop earlier
 * entries with the same path. The companion builds blocks: createWithProgress writes one block of
 * content, delete writes a payload-free block of deletion rows, and compact re-creates a pack as
 * one block, while open picks this reader or LegacyBinaryPack from the first four bytes.
 */
package r3.pack

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.zip.CRC32

import r3.content.Content
import r3.io.Writable
import r3.io.log
import r3.io.skipFullBytes
import r3.source.Sink
import r3.source.Source
import r3.source.copyTo

/**
 * A Pack read from a single BinaryPack Source.
 */
open class BinaryPack(
    val src: Source,
) : Pack, Writable {
    /**
     * Holds entries in scan order; a later active row whose path already exists is added again
     * rather than replacing the old entry, and a deletion row removes every earlier entry with
     * that path.
     */
    protected val contentList = ArrayList<Content>()

    init {
        // Sequentially scan block headers to build the index, using only forward skips.
        DataInputStream(src.createInputStream().buffered(512 * 1024)).use { dis ->
            var currentBlockOffset = 0L
            
            // Each pass reads one whole block; currentBlockOffset is the absolute position of that
            // block's header and must match exactly what was consumed, since every entry position
            // is derived from it.
            while (true) {
                try {
                    // Reaching end of stream exactly at a block boundary is the normal way the
                    // loop ends.
                    val magic = try { dis.readInt() } catch (e: EOFException) { break }
                    if (magic != MAGIC_INDEX) {
                        throw IOException("Invalid BinaryPack magic: 0x" + Integer.toHexString(magic))
                    }
                    
                    val version = dis.readShort()
                    if (version != VERSION) throw IOException("Unsupported BinaryPack version: $version")
                    
                    val entryCount = dis.readInt()
                    if (entryCount !in 0..MAX_ENTRY_COUNT) throw IOException("Invalid entryCount: $entryCount")
                    
                    val totalSpan = dis.readLong()
                    if (totalSpan < 0) throw IOException("Invalid totalSpan: $totalSpan")
                    
                    val indexDataSize = dis.readInt()
                    // The size is checked before it sizes the array below, so the allocation is
                    // capped at MAX_INDEX_DATA_SIZE bytes.
                    if (indexDataSize !in 0..MAX_INDEX_DATA_SIZE) throw IOException("Invalid indexDataSize: $indexDataSize")
                    
                    // The checksum covers only the index table bytes, not the header fields or the
                    // payload.
                    val expectedCrc = dis.readInt()
                    
                    val indexData = ByteArray(indexDataSize)
                    dis.readFully(indexData)
                    
                    // Verify CRC32
                    val crc = CRC32()
                    crc.update(indexData)
                    val actualCrc = crc.value.toInt()
                    if (actualCrc != expectedCrc) {
                        throw IOException("CRC32 mismatch in BinaryPack index header")
                    }
                    
                    // Offset of the payload within the full source stream
                    val payloadBasePos = currentBlockOffset + HEADER_SIZE + indexDataSize
                    // Example: a first block at offset 0 with a 100-byte table has its payload at
                    // 0 + 26 + 100 = 126; currentRelativeOffset then advances by each active
                    // length, so entries of 10 and 20 bytes start at 126 and 136.
                    var currentRelativeOffset = 0L
                    
                    DataInputStream(ByteArrayInputStream(indexData)).use { tableStream ->
                        for (i in 0 until entryCount) {
                            // Each row is a flag byte, a length-prefixed UTF-8 path and type, then
                            // length and creation time as longs, the same layout that
                            // createWithProgress and delete write.
                            val flag = tableStream.readByte()
                            val name = tableStream.readSafeString(MAX_PATH_LENGTH)
                            val type = tableStream.readSafeString(MAX_TYPE_LENGTH)
                            val length = tableStream.readLong()
                            val created = tableStream.readLong()
                            
                            if (flag == FLAG_DELETED) {
                                // Deletion rows take no payload space, so they leave
                                // currentRelativeOffset unchanged.
                                contentList.removeAll { it.path == name }
                            } else if (flag == FLAG_ACTIVE) {
                                if (length < 0) throw IOException("Invalid content length: $length")
                                val entryPos = payloadBasePos + currentRelativeOffset
                                currentRelativeOffset += length
                                contentList.add(PackEntry(name, type, created, length, this, entryPos))
                            } else {
                                throw IOException("Unknown entry flag: $flag")
                            }
                        }
                    }
                    
                    // The sum of active lengths must equal the declared span, otherwise the
                    // computed start of the next block would be wrong.
                    if (currentRelativeOffset != totalSpan) {
                        throw IOException("Index totalSpan mismatch: expected $totalSpan, got $currentRelativeOffset")
                    }
                    
                    // Skip the payload
                    dis.skipFullBytes(totalSpan)
                    currentBlockOffset = payloadBasePos + totalSpan
                } catch (e: EOFException) {
                    throw IOException("Truncated BinaryPack block at offset $currentBlockOffset", e)
                } catch (e: Exception) {
                    // Any other failure, such as a bad magic, version, flag or checksum, is logged
                    // and rethrown, so construction fails rather than drop the later blocks.
                    log(e)
                    throw e
                }
            }
        }
    }

    override fun write(dos: DataOutputStream) {
        // Copies the raw source bytes, so every block, including deletion rows and the payloads of
        // removed entries, is written unchanged.
        src.copyTo(dos)
    }

    override fun iterator(): Iterator<Content> = contentList.iterator()

    companion object {
        const val MAGIC_INDEX = 0x5233504B // "R3PK"
        const val VERSION: Short = 1
        const val HEADER_SIZE = 4L + 2L + 4L + 8L + 4L + 4L // magic(4), version(2), count(4), totalSpan(8), indexSize(4), crc(4) = 26 bytes
        
        const val FLAG_ACTIVE: Byte = 0
        const val FLAG_DELETED: Byte = 1

        const val MAX_PATH_LENGTH = 4096
        const val MAX_TYPE_LENGTH = 128
        const val MAX_ENTRY_COUNT = 10_000_000
        const val MAX_INDEX_DATA_SIZE = 100_000_000 // 100MB max for index data

        // The limit counts UTF-8 bytes, not characters, so a path of 2000 three-byte characters
        // (6000 bytes) exceeds MAX_PATH_LENGTH.
        private fun DataOutputStream.writeSafeString(s: String, maxLength: Int) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            if (bytes.size > maxLength) {
                throw IOException("String exceeds maximum allowed length of $maxLength: ${bytes.size}")
            }
            writeInt(bytes.size)
            write(bytes)
        }

        private fun DataInputStream.readSafeString(maxLength: Int): String {
            val len = readInt()
            // A negative or oversized length is rejected before the array is allocated.
            if (len !in 0..maxLength) {
                throw IOException("Invalid string length: $len (max: $maxLength)")
            }
            val bytes = ByteArray(len)
            readFully(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        // Checks only the first four bytes against the ASCII characters R, 3, P, K, looping
        // because one read may return fewer bytes; a shorter source or any read error gives false.
        fun isNewFormat(source: Source): Boolean {
            return try {
                source.createInputStream().use { stream ->
                    val buf = ByteArray(4)
                    var totalRead = 0
                    while (totalRead < 4) {
                        val r = stream.read(buf, totalRead, 4 - totalRead)
                        if (r < 0) break
                        totalRead += r
                    }
                    totalRead == 4 && buf[0].toInt() == 'R'.code && buf[1].toInt() == '3'.code && buf[2].toInt() == 'P'.code && buf[3].toInt() == 'K'.code
                }
            } catch (e: Exception) { false }
        }

        fun open(source: Source): Pack {
            return if (isNewFormat(source)) BinaryPack(source) else LegacyBinaryPack(source)
        }

        /**
         * Helper to build a BinaryPack from content with progress reporting.
         */
        fun createWithProgress(
            content: Iterable<Content>, 
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (bytesCopied: Long, totalBytes: Long, currentPath: String) -> Unit = { _, _, _ -> }
        ) {
            // The content is walked twice, once for totals and index rows and once for payload, so
            // a one-shot Iterable is first copied into a list.
            val items = content as? Collection<Content> ?: content.toList()
            val totalBytes = items.sumOf { it.length }
            val totalFiles = items.size
            val buffer = ByteArray(bufferSize)
            
            DataOutputStream(sink.createOutputStream().buffered(bufferSize)).use { dos ->
                // Build index data
                val tableBaos = ByteArrayOutputStream()
                val tableDos = DataOutputStream(tableBaos)
                var totalSpan = 0L
                // Each item's stream must yield exactly item.length bytes, because the index and
                // totalSpan are built from declared lengths while the payload is copied from the
                // streams.
                for (item in items) {
                    tableDos.writeByte(FLAG_ACTIVE.toInt())
                    tableDos.writeSafeString(item.path, MAX_PATH_LENGTH)
                    tableDos.writeSafeString(item.ext, MAX_TYPE_LENGTH)
                    tableDos.writeLong(item.length)
                    tableDos.writeLong(item.lastModified)
                    totalSpan += item.length
                }
                tableDos.flush()
                val indexData = tableBaos.toByteArray()
                
                val crc = CRC32()
                crc.update(indexData)
                
                // Write header
                dos.writeInt(MAGIC_INDEX)
                // The header field order matches what the constructor reads: magic, version,
                // count, span, table size, CRC.
                dos.writeShort(VERSION.toInt())
                dos.writeInt(items.size)
                dos.writeLong(totalSpan)
                dos.writeInt(indexData.size)
                dos.writeInt(crc.value.toInt())
                dos.write(indexData)
                
                // Write payload
                var bytesCopied = 0L
                var fileCount = 0
                for (item in items) {
                    item.createInputStream().use { istream ->
                        var read = istream.read(buffer)
                        while (read >= 0) {
                            if (read > 0) {
                                dos.write(buffer, 0, read)
                                bytesCopied += read
                                onProgress(bytesCopied, totalBytes, item.path)
                            }
                            read = istream.read(buffer)
                        }
                    }
                    // When every item is empty no bytes are copied, so progress is reported per
                    // file, with file count and file total passed in the byte slots; after 2 of 4
                    // files the callback receives (2, 4, path).
                    fileCount++
                    if (totalBytes == 0L) {
                        onProgress(fileCount.toLong(), totalFiles.toLong(), item.path)
                    } else {
                        onProgress(bytesCopied, totalBytes, item.path)
                    }
                }
            }
        }

        // Writes a fresh block exactly as createWithProgress does; it extends an existing pack
        // only if the sink appends to it.
        fun appendWithProgress(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (bytesCopied: Long, totalBytes: Long, currentPath: String) -> Unit = { _, _, _ -> }
        ) = createWithProgress(content, sink, bufferSize, onProgress)

        fun create(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) {
            val items = content as? Collection<Content> ?: content.toList()
            val size = items.size.toDouble()
            var count = 0
            createWithProgress(items, sink) { bytesCopied, total, _ ->
                if (total > 0) {
                    // Turns bytes into a percentage, so 256 of 1024 bytes gives 25; with all-empty
                    // items the forwarded file counts give file-based values, so 2 of 4 files
                    // gives 50.
                    progress((bytesCopied.toDouble() / total * 100).toInt().coerceIn(0, 100))
                } else {
                    count++
                    if (size > 0) progress((count.toDouble() / size * 100).toInt().coerceIn(0, 100))
                }
            }
        }

        // Same as create; the new block follows the existing ones only when the sink appends.
        fun append(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) = 
            create(content, sink, progress)

        fun delete(paths: Iterable<String>, sink: Sink) {
            val pathList = paths as? Collection<String> ?: paths.toList()
            // An empty list writes nothing, so no zero-entry block is produced.
            if (pathList.isEmpty()) return
            
            DataOutputStream(sink.createOutputStream().buffered(512 * 1024)).use { dos ->
                // Build index data
                val tableBaos = ByteArrayOutputStream()
                val tableDos = DataOutputStream(tableBaos)
                for (p in pathList) {
                    tableDos.writeByte(FLAG_DELETED.toInt())
                    tableDos.writeSafeString(p, MAX_PATH_LENGTH)
                    // Deletion rows carry an empty type, zero length and the current time; the
                    // reader acts only on the flag and path.
                    tableDos.writeSafeString("", MAX_TYPE_LENGTH)
                    tableDos.writeLong(0L)
                    tableDos.writeLong(System.currentTimeMillis())
                }
                tableDos.flush()
                val indexData = tableBaos.toByteArray()
                
                val crc = CRC32()
                crc.update(indexData)
                
                // Write header
                dos.writeInt(MAGIC_INDEX)
                dos.writeShort(VERSION.toInt())
                dos.writeInt(pathList.size)
                // With a span of 0 the reader's span check passes, because deletion rows add no
                // length.
                dos.writeLong(0L) // No payload
                dos.writeInt(indexData.size)
                dos.writeInt(crc.value.toInt())
                dos.write(indexData)
            }
        }

        /**
         * Rewrites this pack without deleted entries.
         */
        fun compact(source: Source, sink: Sink, progress: (Int) -> Unit = {}) {
            // Reading the source applies all deletion rows, so create writes only the surviving
            // entries, as a single block; each entry is re-read by reopening the source and
            // skipping to its offset.
            val current = BinaryPack(source)
            create(current, sink, progress)
        }
    }
}
