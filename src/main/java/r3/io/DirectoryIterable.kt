/*
 * Lazily walks the directory top down and yields only regular files, wrapping each as FileContent
 * together with the root's consistentPath.
 */
package r3.io

import java.io.File
import r3.content.Content
import r3.content.FileContent

class DirectoryIterable(val file: File) : Iterable<Content> {
	override fun iterator(): Iterator<Content> = object: Iterator<Content> {
		val fileIterator = file.walkTopDown().filter { it.isFile }.iterator()
		override fun next(): Content {
			val f = fileIterator.next()
			return FileContent(f, file.consistentPath())
		}
		override fun hasNext(): Boolean = fileIterator.hasNext()
	}
}
