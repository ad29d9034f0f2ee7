/*
 * Exposes every regular file under dir, at any depth, as a FileContent. Each iterator() call walks
 * the tree again, and a missing dir yields nothing.
 */
package r3.pack

import java.io.File
import r3.content.Content
import r3.content.FileContent
import r3.io.consistentPath

class DirPack(val dir: File) : Pack {
    override fun iterator(): Iterator<Content> {
        val list = ArrayList<Content>()
        if (dir.exists()) {
            dir.walk().filter { it.isFile }.forEach {
                list.add(FileContent(it, dir.consistentPath()))
            }
        }
        return list.iterator()
    }
}
