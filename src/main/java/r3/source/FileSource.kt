/*
 * A Source over a local file.
 */
package r3.source

import java.io.File
import java.io.InputStream

class FileSource(val file: File) : Source {
    override fun createInputStream(): InputStream = file.inputStream()

    override fun toString(): String = file.toString()
}
