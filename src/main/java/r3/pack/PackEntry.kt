/*
 * Exposes one active BinaryPack entry as readable content: each read opens a new stream over the
 * pack's source, skips forward to the offset found during the index scan, and is limited to the
 * entry's length.
 */
package r3.pack

import java.io.InputStream

import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.skipFullBytes

/**
 * A single entry in a Pack.
 * It relies on the enclosing BinaryPack's shared Source and individual entry starting position.
 */
class PackEntry(
    override val path: String,
    override val ext: String,
    created: Long,
    override val length: Long,
    private val pack: BinaryPack,
    private val entryPos: Long
) : Content {
    /**
     * Non-positive creation times become 0.
     */
    override val lastModified = if (created > 0) created else 0L

    override fun createInputStream(): InputStream {
        val itemStream = pack.src.createInputStream()
        // Sequentially skip bytes to reach the start of the entry, then bound the reader.
        itemStream.skipFullBytes(entryPos)
        return BoundedInputStream(itemStream, length)
    }

    override fun toString(): String {
        return "$path $ext $length"
    }
}
