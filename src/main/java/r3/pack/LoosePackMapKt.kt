@file:JvmName("LoosePackMapKt")

package r3.pack

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.regex.Pattern

private val DIACRITIC_PATTERN: Pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
private val PUNCT_REGEX = Regex("[()\\[\\],!$'\"]")
private val UNDERSCORES_REGEX = Regex("_+")

/**
 * Returns an empty list for blank input, for data:, blob: and javascript: references, and for
 * anything left empty after stripping.
 */
fun normalizeAndSegment(rawPath: String): List<String> {
    if (rawPath.isBlank()) return emptyList()
    var p = rawPath.trim()

    // Handle &quot;...&quot;
    if (p.startsWith("&quot;") && p.endsWith("&quot;")) {
        p = p.removeSurrounding("&quot;")
    }
    p = p.removeSurrounding("\"").removeSurrounding("'")

    // Handle scheme/domain/cid
    if (p.startsWith("cid:", ignoreCase = true)) {
        // Example: "cid:<part1@host>" becomes "part1".
        p = p.substring(4).removeSurrounding("<", ">")
        p = p.substringBefore('@')
    } else if (p.contains("://")) {
        // The empty default makes a URL with nothing after its host give an empty string, which
        // the blank check below then rejects.
        p = p.substringAfter("://").substringAfter('/', "")
    } else if (p.startsWith("//")) {
        p = p.substring(2).substringAfter('/', "")
    }

    // Strip query & hash
    p = p.substringBefore('?').substringBefore('#')
    if (p.isBlank() || p.startsWith("data:") || p.startsWith("blob:") || p.startsWith("javascript:")) return emptyList()

    // Try repeated decoding for nested %25 cases
    var decoded = p
    var last = ""
    var count = 0
    while (decoded != last && count < 3) {
        last = decoded
        try {
            decoded = URLDecoder.decode(decoded.replace("+", "%2B"), StandardCharsets.UTF_8.name())
            count++
        } catch (e: Exception) {
            break
        }
    }

    // Unicode normalization (diacritics-insensitive)
    val norm = Normalizer.normalize(decoded, Normalizer.Form.NFKD)
    // NFKD decomposition followed by removing combining marks makes "é" compare equal to "e".
    val stripped = DIACRITIC_PATTERN.matcher(norm).replaceAll("")

    val segmentsRaw = stripped.lowercase().split(*charArrayOf('/', '\\')).map { it.trim() }.filter { it.isNotEmpty() }
    val stack = ArrayList<String>()
    for (segRaw in segmentsRaw) {
        // ".." pops the previous segment but never goes above the root, and "." is dropped.
        if (segRaw == "..") {
            if (stack.isNotEmpty()) {
                stack.removeAt(stack.size - 1)
            }
        } else if (segRaw != ".") {
            // Replace punctuation characters with underscore and collapse multiple underscores/spaces
            val seg = segRaw.replace(PUNCT_REGEX, "_")
                            .replace(' ', '_')
                            .replace(UNDERSCORES_REGEX, "_")
            // Each run of punctuation and spaces becomes one underscore; for example "a (b).png"
            // becomes "a_b_.png".
            stack.add(seg)
        }
    }
    return stack
}

/**
 * Segments match when they are equal, equal without underscores, or share a base with extensions
 * html/htm or jpeg/jpg in either order.
 */
fun isMatchingSegment(segA: String, segB: String): Boolean {
    if (segA == segB) return true
    val a = segA.replace("_", "")
    val b = segB.replace("_", "")
    if (a == b) return true
    
    val baseA = a.substringBeforeLast('.')
    val baseB = b.substringBeforeLast('.')
    val extA = a.substringAfterLast('.', "")
    val extB = b.substringAfterLast('.', "")
    
    if (baseA == baseB) {
        if (extA == "html" && extB == "htm") return true
        if (extA == "htm" && extB == "html") return true
        if (extA == "jpeg" && extB == "jpg") return true
        if (extA == "jpg" && extB == "jpeg") return true
    }
    return false
}

/**
 * Returns the number of matching path segments starting from the final segment.
 */
fun countMatchingSuffixSegments(a: List<String>, b: List<String>): Int {
    // Comparison stops at the first mismatch, so the result ranges from 0 to the shorter list's
    // size.
    var matches = 0
    val maxCompare = minOf(a.size, b.size)
    for (i in 1..maxCompare) {
        val segA = a[a.size - i]
        val segB = b[b.size - i]
        if (isMatchingSegment(segA, segB)) {
            matches++
        } else {
            break
        }
    }
    return matches
}
