/*
 * Something that can be read from the start again and again: each call opens a fresh stream.
 */
package r3.source

import java.io.InputStream

interface Source {
    fun createInputStream(): InputStream
}
