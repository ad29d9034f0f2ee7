/*
 * Something that can be written to: each call opens a new output stream.
 */
package r3.source

import java.io.OutputStream

interface Sink {
    fun createOutputStream(): OutputStream
}
