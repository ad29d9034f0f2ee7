/*
 * Tests BinaryPackConverter on packs written in the legacy layout by writeLegacyPack. A converted
 * file must open as a BinaryPack with the same paths, bytes and timestamp. A backup is kept on
 * request, and an already converted file is left unchanged. A damaged or cut legacy file must fail
 * and stay byte-for-byte as it was, and a path that is not a folder is refused.
 */
package r3.pack

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Path
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import r3.source.FileSource

/** Writes files in the layout that LegacyBinaryPack reads. */
fun writeLegacyPack(file: File, entries: Map<String, ByteArray>) {
    // Each record holds the path and the extension, each as an int byte count followed by the
    // bytes. Then come a long content length, a long timestamp and the content. Records follow one
    // another with no header or count.
    DataOutputStream(file.outputStream()).use { dos ->
        for ((path, bytes) in entries) {
            // The extension is the text after the last dot, or the whole path when there is none.
            for (s in listOf(path, path.substringAfterLast('.'))) {
                dos.writeInt(s.toByteArray().size)
                dos.write(s.toByteArray())
            }
            dos.writeLong(bytes.size.toLong())
            dos.writeLong(1_700_000_000_000L)
            dos.write(bytes)
        }
    }
}

/**
 * Bytes are kept as Lists because ByteArray equals compares identity, so comparing the maps checks
 * content.
 */
fun Pack.bytesByPath() = associate { it.path to it.createInputStream().use { s -> s.readBytes() }.toList() }

class BinaryPackConverterTest {
    @TempDir
    lateinit var dir: Path

    private val entries = mapOf(
        "index.html" to "<h1>hi</h1>".toByteArray(),
        "img/logo.png" to ByteArray(300_000) { (it % 251).toByte() },
        "empty.txt" to ByteArray(0),
    )

    @Test
    fun `convertDirectory rewrites legacy packs as BinaryPacks with the same files`() {
        val file = dir.resolve("a.pack").toFile()
        writeLegacyPack(file, entries)
        val percents = ArrayList<Int>()

        // Only the percent argument of the progress callback is kept.
        BinaryPackConverter.convertDirectory(dir.toFile()) { _, _, _, percent -> percents += percent }

        assertTrue(BinaryPack.isNewFormat(FileSource(file)))
        val pack = BinaryPack(FileSource(file))
        assertEquals(entries.mapValues { it.value.toList() }, pack.bytesByPath())
        // The legacy timestamp carries over into the converted entry.
        assertEquals(1_700_000_000_000L, pack.first().lastModified)
        assertEquals(100, percents.last())
    }

    @Test
    fun `convertFile keeps a backup and leaves a converted file alone`() {
        val file = dir.resolve("b.pack").toFile()
        writeLegacyPack(file, entries)
        val legacy = file.readBytes()

        // true means the file was converted. The .old backup holds the legacy bytes unchanged.
        assertTrue(BinaryPackConverter.convertFile(file, keepBackup = true))
        assertContentEquals(legacy, File(file.path + ".old").readBytes())
        val converted = file.readBytes()
        // A second call returns false and leaves the file byte-identical.
        assertFalse(BinaryPackConverter.convertFile(file))
        assertContentEquals(converted, file.readBytes())
        assertEquals(listOf("b.pack", "b.pack.old"), dir.toFile().list()!!.sorted())
    }

    @Test
    fun `convertFile refuses a legacy pack with a damaged or cut record and keeps it`() {
        val file = dir.resolve("c.pack").toFile()
        writeLegacyPack(file, entries)
        val good = file.readBytes()
        // The first record takes 4 + 10 + 4 + 4 + 16 + 11 = 49 bytes, so this is the offset of the
        // second path length.
        val secondRecord = 4 + "index.html".length + 4 + "html".length + 16 + entries.getValue("index.html").size
        // Setting the high byte of that big-endian int to 0xFF makes the length negative. Dropping
        // the last byte cuts the final record's content short.
        for (legacy in listOf(good.copyOf().also { it[secondRecord] = -1 }, good.copyOf(good.size - 1))) {
            file.writeBytes(legacy)
            assertThrows<IOException> { BinaryPackConverter.convertFile(file) }
            assertContentEquals(legacy, file.readBytes())
            // No backup or partial output is left beside the refused file.
            assertEquals(listOf("c.pack"), dir.toFile().list()!!.toList())
        }
    }

    @Test
    fun `convertDirectory refuses a path that is not a folder`() {
        val e = assertThrows<IllegalArgumentException> { BinaryPackConverter.convertDirectory(dir.resolve("none").toFile()) }
        assertTrue(e.message!!.startsWith("Target path is not a directory"))
    }
}
