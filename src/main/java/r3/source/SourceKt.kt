@file:JvmName("SourceKt")

package r3.source

import java.io.OutputStream

/**
 * Copies the whole source into out, leaving out open.
 */
fun Source.copyTo(out: OutputStream) {
    createInputStream().use { it.copyTo(out) }
}
