/*
 * Reads the legacy pack layout: records of an int name length, UTF-8 name, int type length, UTF-8
 * type, long content length, long timestamp, then the content bytes, all big-endian. The init
 * block scans the headers once and skips over each content body. It keeps one lazily read Content
 * per entry.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.log
import r3.io.skipFullBytes
import r3.source.Source

class LegacyBinaryPack(val src: Source) : Pack {
    val contentList = ArrayList<Content>()

    init {
        val istream = src.createInputStream().let { if (it is BufferedInputStream) it else it.buffered(512 * 1024) }
        DataInputStream(istream).use { stream ->
            var currentOffset = 0L
            try {
                while (true) {
                    val nameLen: Int = try {
                        stream.readInt()
                    } catch (e: EOFException) {
                        break
                    }
                    // A negative length or one over 10,000,000 marks a damaged record.
                    if (nameLen < 0 || nameLen > 10_000_000) throw IOException("Invalid name length: $nameLen")

                    val nameBytes = ByteArray(nameLen)
                    stream.readFully(nameBytes)
                    val name = String(nameBytes, Charsets.UTF_8)

                    val typeLen = stream.readInt()
                    if (typeLen < 0 || typeLen > 10_000_000) throw IOException("Invalid type length: $typeLen")

                    val typeBytes = ByteArray(typeLen)
                    stream.readFully(typeBytes)
                    val type = String(typeBytes, Charsets.UTF_8)

                    val length = stream.readLong()
                    val created = stream.readLong()

                    if (length < 0) throw IOException("Invalid content length: $length")

                    // Example: name a.png (5 bytes) and type png (3 bytes) at offset 0 give a
                    // 32-byte header, so content starts at 32; with length 100, the next record
                    // starts at 132.
                    val headerSize = 4 + nameBytes.size + 4 + typeBytes.size + 8 + 8
                    val contentOffset = currentOffset + headerSize

                    // Entry content is cut out of the source by offset when read
                    contentList.add(object : Content {
                        override val path: String = name
                        override val ext: String = type
                        override val lastModified: Long = if (created > 0) created else 0L
                        override val length: Long = length
                        
                        // Each read reopens src and skips to the content offset, so the source
                        // must be openable repeatedly; the bounded stream stops after length
                        // bytes.
                        override fun createInputStream(): InputStream {
                            val itemStream = src.createInputStream()
                            itemStream.skipFullBytes(contentOffset)
                            return BoundedInputStream(itemStream, length)
                        }

                        override fun toString() = "$path $ext $length"
                    })
                    
                    stream.skipFullBytes(length)
                    currentOffset = contentOffset + length
                }
            } catch (e: EOFException) {
                throw IOException("Truncated legacy pack record at offset $currentOffset", e)
            } catch (e: Exception) {
                // Other errors, such as a damaged length, are logged and rethrown, so no caller
                // takes the entries before them for the whole pack.
                log(e)
                throw e
            }
        }
    }

    override fun iterator(): Iterator<Content> = contentList.iterator()
}
