/*
 * A local file as Content; its path is relative to root, a consistentPath, with '/' separators.
 */
package r3.content

import java.io.File
import java.io.InputStream

import r3.io.consistentPath
import r3.io.getExtension

class FileContent(val file: File, root: String) : Content {
    override val path: String = file.consistentPath().removePrefix(root).removePrefix("/")
    override val ext: String = getExtension(file.name)
    override val length: Long
        get() = file.length()
    override val lastModified: Long
        get() = file.lastModified()

    override fun createInputStream(): InputStream = file.inputStream()

    override fun toString() = "$path $ext $length"
}
