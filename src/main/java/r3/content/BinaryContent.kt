/*
 * Content held in memory as a byte array, with no time of its own.
 */
package r3.content

import java.io.InputStream

class BinaryContent(
    val bytes: ByteArray,
    override val path: String,
    override val ext: String,
) : Content {
    override val lastModified: Long = 0L
    override val length: Long
        get() = bytes.size.toLong()

    override fun createInputStream(): InputStream = bytes.inputStream()

    override fun toString() = "$path $ext $length"
}
