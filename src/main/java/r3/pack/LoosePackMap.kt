/*
 * Resolves a requested path to a Content item, trying exact lookups first and then looser matches
 * over normalized path segments. The constructor normalizes every item's path once into three
 * read-only indexes: full segment lists, last segment, and last segment without its extension,
 * each also keyed without underscores. get goes through locationMap, the PackMap lookup and a
 * per-instance cache, then these indexes, and scores loose candidates by how many trailing
 * segments agree. Hits and misses are memoized in concurrent caches that are never cleared, so the
 * item list and maps must not change after construction.
 */
package r3.pack

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import r3.content.Content

open class LoosePackMap(
    private val list: List<Content>,
    val locationMap: Map<String, Content>? = null,
) : PackMap(list) {

    constructor(iterable: Iterable<Content>) : this(iterable.toList(), null)

    constructor(iterable: Iterable<Content>, locationMap: Map<String, Content>?) : this(iterable.toList(), locationMap)

    /**
     * Memoized hits and misses of the normalized and loose stages, keyed by the path alone, or by
     * "path||rawPath" when a differing raw path is given.
     */
    private val cache = ConcurrentHashMap<String, Content>()
    private val negativeCache = ConcurrentHashMap.newKeySet<String>()

    /**
     * Maps each item's normalized segment list, and its underscore-free variant, to the item; when
     * two items normalize to the same segments, the later one replaces the earlier under the exact
     * key.
     */
    val nmap: Map<List<String>, Content>
    /**
     * leafIndex is keyed by last segment and baseNameIndex by last segment minus its final
     * extension; each entry keeps the full segment list so candidates can be scored against the
     * request.
     */
    private val leafIndex: Map<String, List<Pair<List<String>, Content>>>
    private val baseNameIndex: Map<String, List<Pair<List<String>, Content>>>

    init {
        val map = HashMap<List<String>, Content>()
        val leaves = HashMap<String, MutableList<Pair<List<String>, Content>>>()
        val baseNames = HashMap<String, MutableList<Pair<List<String>, Content>>>()
        
        for (item in list) {
            val segs = normalizeAndSegment(item.path)
            if (segs.isNotEmpty()) {
                map[segs] = item
                val strippedSegs = segs.map { it.replace("_", "") }
                // The stripped variant never overwrites an existing entry, so it cannot displace
                // an item already stored under those segments, though a later item's exact key
                // still overwrites it.
                if (strippedSegs != segs) map.putIfAbsent(strippedSegs, item)

                val pair = segs to item

                // Index by leaf name and by leaf base name, each also without underscores
                segs.lastOrNull()?.let { l -> leaves.getOrPut(l) { mutableListOf() }.add(pair)
                    val lStrip = l.replace("_", "")
                    if (lStrip != l) leaves.getOrPut(lStrip) { mutableListOf() }.add(pair)
                    // A leaf without a dot yields itself, so "readme" is indexed as its own base,
                    // while a leaf like ".htaccess" yields an empty base and is skipped.
                    val b = l.substringBeforeLast('.')
                    if (b.isNotEmpty()) {
                        baseNames.getOrPut(b) { mutableListOf() }.add(pair)
                        val bStrip = b.replace("_", "")
                        if (bStrip != b) baseNames.getOrPut(bStrip) { mutableListOf() }.add(pair)
                    }
                }
            }
        }
        nmap = map
        leafIndex = leaves
        baseNameIndex = baseNames
    }

    /**
     * Hook called with the requested path, the matched item and a reason whenever a lookup
     * succeeds after the cache step, including plain normalized hits. Cache hits and the exact
     * stages do not call it. Does nothing by default.
     */
    open fun warnLooseMatch(requested: String, matched: Content, reason: String) {}

    override fun get(path: String): Content? = get(path, null)

    fun get(path: String, rawPath: String? = null): Content? {
        val cs = charArrayOf('/', '\\')
        // 0) Empty path handling
        if (path.trim(*cs).isBlank()) return get("index.html", rawPath)

        // 1) First try exact locationMap match
        locationMap?.get(path)?.let { return it }
        if (rawPath != null) {
            locationMap?.get(rawPath)?.let { return it }
        }
        
        // 2) Try superclass lookup
        super.get(path)?.let { return it }
        
        // 3) If we have rawPath, try the superclass lookup for it
        if (rawPath != null) {
            super.get(rawPath)?.let { return it }
        }

        // 4) Cache & Negative Cache check
        val cacheKey = if (rawPath != null && rawPath != path) "$path||$rawPath" else path
        // The cache checks come after the locationMap and PackMap stages, so those are consulted
        // on every call and only the later stages are memoized; a recorded miss stays a miss for
        // the life of the instance.
        if (negativeCache.contains(cacheKey)) return null
        cache[cacheKey]?.let { return it }

        // Only path is normalized here; rawPath is used only in the exact stages and in the cache
        // key.
        val npath = normalizeAndSegment(path)
        var bestMatch: Content? = null
        var reason: String = "normalized path"

        // A) Direct match in nmap
        nmap[npath]?.let { bestMatch = it }

        // B) Underscore-stripped match in nmap
        if (bestMatch == null) {
            val strippedNpath = npath.map { it.replace("_", "") }
            bestMatch = nmap[strippedNpath]
        }

        // C) Loose matching using leafIndex and baseNameIndex
        if (bestMatch == null) {
            val leaf = npath.lastOrNull()
            val strippedLeaf = leaf?.replace("_", "")
            val candidates = mutableListOf<Pair<List<String>, Content>>()
            // cid: and mhtml frame references name a part by its base name alone.
            val partReference = path.contains("cid:", true) || path.contains("@mhtml.blink", true)

            if (leaf != null) {
                leafIndex[leaf]?.let { candidates += it }
                if (strippedLeaf != null && strippedLeaf != leaf) {
                    leafIndex[strippedLeaf]?.let { candidates += it }
                }
                
                // Extensions variations
                if (candidates.isEmpty()) {
                    // Only tried when neither the leaf nor its underscore-free form is indexed, so
                    // a request for "photo.jpeg" can then pick up an item stored as "photo.jpg".
                    val altLeaf = when {
                        leaf.endsWith(".html") -> leaf.removeSuffix("l") // html -> htm
                        leaf.endsWith(".htm") -> "${leaf}l"                 // htm -> html
                        leaf.endsWith(".jpeg") -> leaf.substringBeforeLast('.') + ".jpg"
                        leaf.endsWith(".jpg") -> leaf.substringBeforeLast('.') + ".jpeg"
                        else -> null
                    }
                    if (altLeaf != null) {
                        leafIndex[altLeaf]?.let { candidates += it }
                        val strippedAlt = altLeaf.replace("_", "")
                        if (strippedAlt != altLeaf) {
                            leafIndex[strippedAlt]?.let { candidates += it }
                        }
                    }
                }

                // If no candidates and the leaf is extensionless or the path is a cid/mhtml reference, match by base name
                if (candidates.isEmpty()) {
                    // Example: a request "img/logo" has no dot, so its base "logo" finds an item
                    // stored at "img/logo.png".
                    if (!leaf.contains('.') || partReference) {
                        val base = leaf.substringBeforeLast('.')
                        baseNameIndex[base]?.let { candidates += it }
                        val strippedBase = base.replace("_", "")
                        if (strippedBase != base) {
                            baseNameIndex[strippedBase]?.let { candidates += it }
                        }
                    }
                }

                // Index/default fallbacks
                if (candidates.isEmpty() && (leaf == "index.html" || leaf == "index.htm")) {
                    // Takes the first of these names that is present in leafIndex, in list order,
                    // and stops there.
                    for (def in listOf("default.html", "default.htm", "main.html", "main.htm", "home.html", "home.htm")) {
                        leafIndex[def]?.let { candidates += it }
                        if (candidates.isNotEmpty()) break
                    }
                    if (candidates.isEmpty()) {
                        // Last resort: if the whole list holds exactly one item whose ext is html
                        // or htm, that item stands in for the index page.
                        val htmlItems = list.filter { it.ext.equals("html", ignoreCase = true) || it.ext.equals("htm", ignoreCase = true) }
                        if (htmlItems.size == 1) {
                            val item = htmlItems[0]
                            candidates += normalizeAndSegment(item.path) to item
                        }
                    }
                }
            }

            // Score candidates
            var bestScore = 0
            var matchedCand: Content? = null
            var bestLengthDiff = Int.MAX_VALUE
            for ((candSegs, candContent) in candidates) {
                val score = countMatchingSuffixSegments(candSegs, npath)
                if (score > bestScore) {
                    bestScore = score
                    matchedCand = candContent
                    bestLengthDiff = abs(candSegs.size - npath.size)
                } else if (score == bestScore && score > 0) {
                    val diff = abs(candSegs.size - npath.size)
                    if (diff < bestLengthDiff) {
                        matchedCand = candContent
                        bestLengthDiff = diff
                    }
                }
            }

            // Candidates found by base name or default page name usually score 0 because their
            // last segment differs, as "logo" does from "logo.png"; for these request kinds the
            // first candidate is taken anyway.
            if (matchedCand == null && candidates.isNotEmpty() && 
               (leaf == "index.html" || leaf == "index.htm" || leaf?.let { !it.contains('.') } == true || partReference)) {
                matchedCand = candidates[0].second
            }

            if (matchedCand != null) {
                bestMatch = matchedCand
                reason = if (bestScore > 0) "suffix match score=$bestScore" else "loose candidate match"
            }
        }

        if (bestMatch != null) {
            cache[cacheKey] = bestMatch!!
            warnLooseMatch(path, bestMatch!!, reason)
        } else {
            negativeCache.add(cacheKey)
        }

        return bestMatch
    }
}
