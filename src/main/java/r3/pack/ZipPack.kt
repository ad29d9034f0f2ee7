/*
 * Exposes the files of a ZIP archive as Content, reading a local file directly or a temporary copy
 * of any other Source. Construction opens the archive and indexes every non-directory entry once,
 * optionally trimming a top-level folder that all entries share. get tries the exact path first,
 * then a form with the leading slash removed, then a percent-encoded form, then a decoded form.
 * close releases the archive and deletes the temporary copy.
 */
package r3.pack

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.ZipFile

import r3.content.Content
import r3.content.ZipEntryContent
import r3.source.FileSource
import r3.source.Source

/**
 * tempFile is non-null only when the archive was copied, and it names the file that close must
 * delete.
 */
private class Location(val file: File, val tempFile: File?)

class ZipPack private constructor(
    location: Location,
    val stripCommonRoot: Boolean
) : Pack, Closeable, AutoCloseable {

    constructor(file: File, stripCommonRoot: Boolean = true) : this(Location(file, null), stripCommonRoot)
    constructor(src: Source, stripCommonRoot: Boolean = true) : this(locate(src), stripCommonRoot)

    val file = location.file
    private val tempFile = location.tempFile

    /**
     * These fields must come before the init block, because initEntries fills list and map from
     * zipFile while the object is still being built.
     */
    private val zipFile = ZipFile(file)
    private val list = ArrayList<Content>()
    private val map = HashMap<String, Content>()

    companion object {
        private fun locate(src: Source): Location {
            if (src is FileSource) {
                // src returns local file
                return Location(src.file, null)
            }

            // Dump source to local temp file
            val temp = File.createTempFile("zippack_", ".zip")
            // Deletion at JVM exit acts as a fallback in case close is never called.
            temp.deleteOnExit()

            FileOutputStream(temp).use { out ->
                src.createInputStream().use { input ->
                    input.copyTo(out)
                }
            }

            return Location(temp, temp)
        }

        // Helper: encode each path segment with percent-encoding (space -> %20) but keep '/' separators
        private fun encodePath(path: String): String {
            // For example, 'my docs/a b.txt' becomes 'my%20docs/a%20b.txt'; a literal '+' is
            // encoded to %2B first, so the replace only affects spaces.
            return path.split('/').joinToString("/") { seg ->
                val encoded = URLEncoder.encode(seg, Charsets.UTF_8.name())
                // URLEncoder produces '+' for spaces; we prefer %20 semantics. Replace '+' -> %20
                encoded.replace("+", "%20")
            }
        }
    }

    init {
        initEntries()
    }

    /**
     * Load the archive entries once, optionally stripping a common top-level root folder.
     */
    private fun initEntries() {
        // Gather non-directory entries first
        val nonDirEntries = zipFile.entries().asSequence().filter {
            !it.isDirectory && !it.name.endsWith("/")
        }.toList()

        // Determine common root if requested (applies only if ALL non-directory entries
        // start with the same first directory component)
        val commonPrefix = if (stripCommonRoot && nonDirEntries.isNotEmpty()) {
            // Normalize leading slash and find first path segment for each entry
            fun firstSegment(name: String): String? {
                val n = name.replace('\\', '/').removePrefix("/")
                val idx = n.indexOf('/')
                // Returns null for a top-level entry, and that stops stripping for the whole
                // archive. For example, 'site/index.html' and 'site/img/a.png' become 'index.html'
                // and 'img/a.png', but an extra 'readme.txt' keeps every name whole.
                if (idx <= 0) return null
                return n.substring(0, idx + 1) // include trailing '/'
            }
            // Compute prefix from first entry only once
            val first = firstSegment(nonDirEntries.first().name)
            if (first != null) {
                val allSame = nonDirEntries.all { entry ->
                    val seg = firstSegment(entry.name)
                    seg == first
                }
                if (allSame) first else ""
            } else ""
        } else ""

        for (x in nonDirEntries) {
            // Normalize entry name (remove leading slash, fix backslashes) and keep case as-is
            val normalized = x.name.replace('\\', '/').removePrefix("/")
            val adjusted = if (commonPrefix.isNotEmpty() && normalized.startsWith(commonPrefix)) {
                normalized.removePrefix(commonPrefix)
            } else normalized
            // An entry such as 'site\' passes the slash filter yet normalizes to exactly the
            // prefix, which leaves an empty name that is skipped.
            if (adjusted.isEmpty()) continue
            val c = ZipEntryContent(zipFile, x, adjusted)
            list.add(c)
            // If two entries normalize to the same name, both stay in the list but the map keeps
            // the later one.
            map[adjusted] = c
        }
    }

    val size: Int get() {
        return list.size
    }

    fun get(path: String): Content? {
        // 1. Exact match as provided
        map[path]?.let { return it }

        // 2. Cleaned variants (leading slash removed only)
        val clean = path.removePrefix("/")
        map[clean]?.let { return it }

        // 3. Re-encode (percent-encode spaces and special characters conservatively)
        val encoded = encodePath(clean)
        if (encoded != clean) {
            map[encoded]?.let { return it }
        }

        // 4. First-level decode (in case caller passed percent-encoded)
        val decoded = runCatching { URLDecoder.decode(clean, Charsets.UTF_8.name()) }.getOrNull()
        if (decoded != null && decoded != clean) {
            map[decoded]?.let { return it }
        }

        return null
    }

    override fun iterator(): Iterator<Content> {
        return list.iterator()
    }

    /**
     * Errors from closing the archive are ignored so that the temporary copy is still deleted.
     */
    override fun close() {
        try {
            zipFile.close()
        } catch (_: Exception) {}

        tempFile?.delete()
    }
}
