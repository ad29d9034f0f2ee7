/*
 * Extends LoosePackMap for multipart HTML archives. It passes the content list and the optional
 * location map straight to the parent, and it changes only how loose-match warnings are reported.
 * The companion adds path helpers: cleanPath rejoins the segments from normalizeAndSegment with
 * '/', and toCompact reduces a path to a lowercase form without escapes or whitespace for
 * comparison.
 */
package r3.pack

import r3.content.Content
import r3.io.log

/**
 * Specialized [LoosePackMap] for `.mht` / `.mhtml` (multipart HTML) archives.
 * Callers can still provide an optional `locationMap` at construction time (inherited behavior).
 */
class MHTPackMap(
    list: List<Content>,
    locationMap: Map<String, Content>? = null
) : LoosePackMap(list, locationMap) {

    constructor(iterable: Iterable<Content>) : this(iterable.toList(), null)

    /**
     * Construct an MHTPackMap from a collection of [Content] items and an optional
     * loose location map.
     */
    constructor(iterable: Iterable<Content>, locations: Map<String, Content>?) : this(iterable.toList(), locations)

    /**
     * Reports through log, naming both the requested path and the path of the content that was
     * actually matched.
     */
    override fun warnLooseMatch(requested: String, matched: Content, reason: String) {
        log("MHTPackMap WARNING: Loose match for '$requested' -> '${matched.path}' ($reason)")
    }

    companion object {
        private val PERCENT_REGEX = Regex("%[0-9a-fA-F]{2}")

        /**
         * Normalize and clean a path for MHT archives.
         */
        fun cleanPath(raw: String): String {
            val segs = normalizeAndSegment(raw)
            return segs.joinToString("/")
        }

        /**
         * Compact variant of a cleaned path: percent escapes, '+', spaces and tabs removed, lowercased.
         */
        fun toCompact(str: String): String {
            // Escapes are removed, not decoded. For example, 'My%20Page+1.HTM' becomes
            // 'MyPage+1.HTM', then 'MyPage1.HTM', then 'mypage1.htm'.
            return str.replace(PERCENT_REGEX, "")
                .replace("+", "")
                .replace(" ", "")
                .replace("\t", "")
                .lowercase()
        }

        /**
         * Returns a single-element list containing the given path.
         */
        fun generatePercentVariants(str: String): List<String> {
            return listOf(str)
        }
    }
}
