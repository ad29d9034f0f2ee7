/*
 * Tests for the pack types built from zip archives and from directories. zipBytes builds each
 * archive in memory, and a test writes it into the JUnit temporary folder before opening it.
 * texts() turns any Pack into a map from path to content, so one map comparison checks both names
 * and contents. The tests cover dropping a shared top folder, the path forms a lookup accepts,
 * removing the temporary copy made for a non-file source, and walking a directory tree.
 */
package r3.pack

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.io.DirectoryIterable
import r3.source.Source

/**
 * Entries are written in the order given. A name ending in "/" becomes a directory entry.
 */
fun zipBytes(vararg entries: Pair<String, String>): ByteArray {
    val baos = ByteArrayOutputStream()
    // Closing the stream through use writes the zip's central directory. The bytes read afterwards
    // are therefore a complete archive.
    ZipOutputStream(baos).use { zip ->
        for ((name, text) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return baos.toByteArray()
}

class ZipAndDirPackTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Reads every entry fully. If two entries had the same path, associate would keep only the
     * later one.
     */
    private fun Pack.texts() = associate { it.path to String(it.createInputStream().readBytes()) }

    @Test
    fun `a zip file opens as a pack without its common folder`() {
        val file = dir.resolve("site.zip").toFile()
        // Every entry sits under "site/", so the test expects that folder to be dropped. The name
        // "c%20d.txt" contains a literal percent sign.
        file.writeBytes(zipBytes("site/" to "", "site/index.html" to "home", "site/img/a b.png" to "png", "site/c%20d.txt" to "cd"))
        ZipPack(file).use { pack ->
            assertEquals(mapOf("index.html" to "home", "img/a b.png" to "png", "c%20d.txt" to "cd"), pack.texts())
            // A leading slash and a percent-encoded space are both expected to find the entry
            // stored as "img/a b.png".
            for (path in listOf("img/a b.png", "/img/a b.png", "img/a%20b.png"))
                assertEquals("png", String(pack.get(path)!!.createInputStream().readBytes()), path)
            assertEquals("cd", String(pack.get("/c d.txt")!!.createInputStream().readBytes()))
            // After the folder is dropped, the full original name no longer resolves.
            assertNull(pack.get("site/index.html"))
            assertEquals("png", pack.get("img/a b.png")!!.ext)
        }
    }

    @Test
    fun `a file at the top keeps every name whole`() {
        val file = dir.resolve("mixed.zip").toFile()
        // "readme.txt" has no folder, so no common root exists and both names stay whole.
        file.writeBytes(zipBytes("site/index.html" to "home", "readme.txt" to "read"))
        ZipPack(file).use { assertEquals(setOf("site/index.html", "readme.txt"), it.texts().keys) }
        ZipPack(file, stripCommonRoot = false).use { assertEquals(2, it.size) }
    }

    @Test
    fun `a zip from a source that is not a file is copied and the copy removed on close`() {
        val data = zipBytes("a.txt" to "a")
        // This anonymous Source only supplies a stream, so the pack must work from a copy of the
        // bytes.
        val pack = ZipPack(object : Source {
            override fun createInputStream() = data.inputStream()
        })
        assertTrue(pack.file.exists())
        assertEquals(mapOf("a.txt" to "a"), pack.texts())
        pack.close()
        assertFalse(pack.file.exists())
    }

    @Test
    fun `DirPack, DirectoryIterable and RAMPack give every file with its relative path`() {
        val root = dir.resolve("root").toFile()
        File(root, "a/b/c").mkdirs()
        File(root, "top.txt").writeText("top")
        File(root, "a/b/c/deep.txt").writeText("deep")
        // An empty directory adds no entry to the expected map.
        File(root, "a/empty").mkdirs()
        val expected = mapOf("top.txt" to "top", "a/b/c/deep.txt" to "deep")

        assertEquals(expected, DirPack(root).texts())
        // A path that goes down and back up with ".." is expected to give the same relative paths
        // as root.
        assertEquals(expected, DirPack(File(root, "a/../")).texts())
        assertEquals(expected, DirectoryIterable(root).associate { it.path to String(it.createInputStream().readBytes()) })
        assertEquals(expected, RAMPack(DirPack(root)).texts())
        // A missing root gives zero entries rather than an error.
        assertEquals(0, DirPack(File(root, "missing")).count())
        assertEquals(0, DirectoryIterable(File(root, "missing")).count())
    }
}
