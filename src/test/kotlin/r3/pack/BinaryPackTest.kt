/*
 * Tests BinaryPack. Created packs must open again with the same paths, extensions, lengths,
 * timestamps and bytes. The test also covers how progress counts, and append and delete records
 * added to the same file. It checks that compaction yields a single block and that write
 * reproduces the file exactly. Damage to a later block must fail both open and compact, and open
 * must recognise the legacy layout.
 */
package r3.pack

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Path
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.content.BinaryContent
import r3.content.Content
import r3.content.FileContent
import r3.source.FileSink
import r3.source.FileSource

/**
 * The extension is the text after the last dot; PackMapTest builds its items with this as well.
 */
fun bytes(path: String, s: String) = BinaryContent(s.toByteArray(), path, path.substringAfterLast('.'))

class BinaryPackTest {
    @TempDir
    lateinit var dir: Path

    private fun file(name: String) = dir.resolve(name).toFile()

    // Describes each entry by all its properties, with content as a List so the lists compare by
    // value.
    private fun describe(pack: Pack) = pack.map { listOf(it.path, it.ext, it.length, it.lastModified, it.createInputStream().readBytes().toList()) }

    @Test
    fun `create writes content that opens again the same`() {
        // The fixed modification time lets the test check that lastModified survives into the
        // pack.
        val photo = file("photo.jpg").apply { writeBytes(ByteArray(700_000) { (it * 7).toByte() }); setLastModified(1_600_000_000_000L) }
        val items = listOf<Content>(FileContent(photo, dir.toFile().path), bytes("notes/a.txt", "abc"), bytes("empty.txt", ""))
        val progress = ArrayList<Int>()

        BinaryPack.create(items, FileSink(file("p.pack"))) { progress += it }

        assertEquals(100, progress.last())
        // Progress never goes down and ends at 100.
        assertEquals(progress.sorted(), progress)
        // RAMPack over the same items gives the expected description. The constructor and open
        // must both match it.
        assertEquals(describe(RAMPack(items)), describe(BinaryPack(FileSource(file("p.pack")))))
        assertEquals(describe(RAMPack(items)), describe(BinaryPack.open(FileSource(file("p.pack")))))
        assertEquals(1_600_000_000_000L, BinaryPack(FileSource(file("p.pack"))).first().lastModified)
    }

    @Test
    fun `progress of empty content counts files`() {
        val progress = ArrayList<Int>()
        BinaryPack.create(listOf(bytes("a.txt", ""), bytes("b.txt", "")), FileSink(file("e.pack"))) { progress += it }
        // With two empty files, progress advances per file: 50, then 100.
        assertEquals(listOf(50, 100), progress)
    }

    @Test
    fun `append, delete, compact and write`() {
        val packFile = file("p.pack")
        BinaryPack.create(listOf(bytes("a.txt", "a"), bytes("b.txt", "bb")), FileSink(packFile))
        // Append and delete both add to the same file, and the delete hides a.txt from the pack
        // read back.
        BinaryPack.append(listOf(bytes("c.txt", "ccc")), FileSink(packFile, append = true))
        BinaryPack.delete(listOf("a.txt"), FileSink(packFile, append = true))
        val pack = BinaryPack(FileSource(packFile))
        assertEquals(listOf("b.txt" to "bb", "c.txt" to "ccc"), pack.map { it.path to String(it.createInputStream().readBytes()) })

        BinaryPack.compact(FileSource(packFile), FileSink(file("c.pack")))
        val compacted = file("c.pack")
        assertEquals(describe(pack), describe(BinaryPack(FileSource(compacted))))
        // After the first 10 header bytes come a long span and an int index size. A file length of
        // HEADER_SIZE + index + span means compaction left a single block.
        DataInputStream(compacted.inputStream()).use {
            it.skipBytes(10)
            val span = it.readLong()
            val indexSize = it.readInt()
            assertEquals(compacted.length(), BinaryPack.HEADER_SIZE + indexSize + span, "one block")
        }

        val copy = ByteArrayOutputStream()
        DataOutputStream(copy).use { pack.write(it) }
        // write reproduces the original file exactly, including its appended and delete parts.
        assertContentEquals(packFile.readBytes(), copy.toByteArray())
    }

    @Test
    fun `a broken or truncated later block fails the open and the compact`() {
        val packFile = file("p.pack")
        BinaryPack.create(listOf(bytes("a.txt", "a")), FileSink(packFile))
        // The file length after create is the offset where the appended block starts.
        val firstBlock = packFile.length().toInt()
        BinaryPack.append(listOf(bytes("b.txt", "bb")), FileSink(packFile, append = true))
        val good = packFile.readBytes()

        val broken = mapOf(
            "crc" to good.copyOf().also { it[firstBlock + BinaryPack.HEADER_SIZE.toInt() + 6]++ },
            "magic" to good.copyOf().also { it[firstBlock] = 'X'.code.toByte() },
            "truncated" to good.copyOf(good.size - 1),
        )
        for ((name, data) in broken) {
            val source = FileSource(file("$name.pack").apply { writeBytes(data) })
            assertFailsWith<IOException>(name) { BinaryPack(source) }
            assertFailsWith<IOException>(name) { BinaryPack.compact(source, FileSink(file("$name.compact"))) }
            // A failed compact must leave no output file behind.
            assertFalse(file("$name.compact").exists(), name)
        }
    }

    @Test
    fun `open reads the legacy layout`() {
        val legacy = file("old.pack")
        writeLegacyPack(legacy, mapOf("x/y.txt" to "legacy".toByteArray(), "z.bin" to ByteArray(0)))
        val pack = BinaryPack.open(FileSource(legacy))
        // open detects the legacy layout and returns a LegacyBinaryPack.
        assertIs<LegacyBinaryPack>(pack)
        assertEquals(listOf("x/y.txt" to "legacy", "z.bin" to ""), pack.map { it.path to String(it.createInputStream().readBytes()) })
        assertEquals(listOf("txt", "bin"), pack.map { it.ext })
    }
}
