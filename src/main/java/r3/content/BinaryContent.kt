/*
 * Content held in memory as a byte array.
 */
package r3.content

import java.io.InputStream

class BinaryContent(
    val bytes: ByteArray,
    override val path: String,
    override val ext: String,
    override val lastModified: Long = 0L,
) : Content {
    override val length: Long
        get() = bytes.size.toLong()

    override fun createInputStream(): InputStream = bytes.inputStream()

    override fun toString() = "$path $ext $length"
}
