/*
 * Exposes ContentMeta as Content read over the network: name, type, length and created become
 * path, ext, length and lastModified, and each createInputStream opens a new TCPInputStream.
 */
package r3.net.tcp

import java.io.InputStream

import r3.content.Content
import r3.content.ContentMeta

class TCPContent(val meta: ContentMeta, val client: TCPPackClient) : Content {
    override val path: String
        get() = meta.name
    override val ext: String
        get() = meta.type
    override val length: Long
        get() = meta.length
    override val lastModified: Long
        get() = meta.created

    override fun createInputStream(): InputStream = TCPInputStream(path, length, client)
}
