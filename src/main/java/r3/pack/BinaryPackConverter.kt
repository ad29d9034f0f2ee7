/*
 * Rewrites legacy pack files into the BinaryPack layout, one file or a whole directory at a time.
 * convertDirectory skips files that isNewFormat accepts and hands the rest to convertFile, passing
 * progress on only in 10% steps. convertFile reads old entries through LegacyBinaryPack and writes
 * them to a temporary sibling file. It then checks entry counts and moves the result over the
 * original, optionally keeping the original as a .old file.
 */
package r3.pack

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import r3.source.FileSink
import r3.source.FileSource

object BinaryPackConverter {

    /**
     * Missing files and files shorter than 4 bytes count as old format without being opened;
     * BinaryPack decides for everything else.
     */
    fun isNewFormat(file: File): Boolean {
        if (!file.exists() || file.length() < 4) return false
        return BinaryPack.isNewFormat(FileSource(file))
    }

    /**
     * Converts a single file from the old format to the new one.
     */
    fun convertFile(file: File, keepBackup: Boolean = false, progress: (percent: Int) -> Unit = {}): Boolean {
        // Returns false and leaves an already converted file alone; true means the file was
        // replaced.
        if (isNewFormat(file)) return false

        val oldPack = LegacyBinaryPack(FileSource(file))
        // The temp file sits beside the target, so the final move stays in one directory; the
        // millisecond suffix keeps repeated runs from reusing a name.
        val tempFile = File(file.parentFile, file.name + ".tmp_${System.currentTimeMillis()}")

        try {
            // Write the old format's entries to a temporary file in the new format
            BinaryPack.create(oldPack, FileSink(tempFile), progress)

            // Quick check of the entry count
            val verifyPack = BinaryPack(FileSource(tempFile))
            if (verifyPack.count() != oldPack.count()) {
                throw IOException("Verification failed: entry count mismatch (old: ${oldPack.count()}, new: ${verifyPack.count()})")
            }

            // With a backup, the original is first renamed to name.old, replacing any earlier
            // backup, and only then is the temp file moved into place.
            if (keepBackup) {
                val backupFile = File(file.parentFile, file.name + ".old")
                // Back up the original old file
                Files.move(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }

            return true
        } catch (e: Exception) {
            // On any failure the partial temp file is deleted and the exception is rethrown, so
            // one bad file also ends convertDirectory's loop.
            if (tempFile.exists()) tempFile.delete()
            throw e
        }
    }

    /**
     * Walks the given folder and converts every old-format .pack file in it.
     */
    fun convertDirectory(dir: File, keepBackup: Boolean = false, onProgress: (file: File, index: Int, total: Int, percent: Int) -> Unit = { _, _, _, _ -> }) {
        require(dir.isDirectory) { "Target path is not a directory: ${dir.absolutePath}" }

        // Get all pack files in the folder, sorted by size, smallest first
        val packFiles = dir.listFiles { f -> f.isFile && f.name.endsWith(".pack", ignoreCase = true) }
            ?.sortedBy { it.length() }
            ?: return

        println("Found ${packFiles.size} pack files in ${dir.absolutePath}")

        packFiles.forEachIndexed { idx, file ->
            if (isNewFormat(file)) {
                println("[${idx + 1}/${packFiles.size}] Already new format: ${file.name}")
                onProgress(file, idx + 1, packFiles.size, 100)
                return@forEachIndexed
            }

            println("[${idx + 1}/${packFiles.size}] Converting: ${file.name} (${file.length() / (1024 * 1024)} MB)...")

            var lastReportedPercent = -1
            val success = convertFile(file, keepBackup) { percent ->
                // Report and print progress once every 10%
                if (percent != lastReportedPercent && percent % 10 == 0) {
                    lastReportedPercent = percent
                    onProgress(file, idx + 1, packFiles.size, percent)
                    print("\r  Progress: $percent%")
                }
            }

            println()
            if (success) {
                println("  -> Successfully converted: ${file.name}")
            }
        }
    }
}

/**
 * Convenience entry point for running from the command line.
 */
fun main(args: Array<String>) {
    val targetDir = if (args.isNotEmpty()) File(args[0]) else File("E:\\Downloads\\")
    println("Starting conversion of pack files in: ${targetDir.absolutePath}")

    BinaryPackConverter.convertDirectory(targetDir)

    println("All conversions complete!")
}
