/*
 * A Sink over a local file, which replaces the file or, with append, writes after its end.
 */
package r3.source

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class FileSink(val file: File, val append: Boolean = false) : Sink {
    override fun createOutputStream(): OutputStream = FileOutputStream(file, append)
}
