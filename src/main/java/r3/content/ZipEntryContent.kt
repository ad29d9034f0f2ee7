/*
 * One entry of an open ZipFile as Content, under the path that the pack gives it.
 */
package r3.content

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import r3.io.getExtension

class ZipEntryContent(val zipFile: ZipFile, val entry: ZipEntry, override val path: String) : Content {
    override val ext: String = getExtension(path)
    override val length: Long
        get() = entry.size
    override val lastModified: Long
        get() = entry.time

    override fun createInputStream(): InputStream = zipFile.getInputStream(entry)

    override fun toString() = "$path $ext $length"
}
