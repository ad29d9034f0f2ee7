/*
 * One file of a pack: its path, extension, length and time, and a fresh stream of its bytes on
 * every call. The MIME type follows from the extension unless a content says otherwise.
 */
package r3.content

import java.io.InputStream

import r3.http.MimeMap

interface Content {
    val path: String
    val ext: String
    val length: Long
    val lastModified: Long

    fun createInputStream(): InputStream

    val mimeType: String?
        get() = MimeMap.getMimeTypeExt(ext.lowercase())
}
