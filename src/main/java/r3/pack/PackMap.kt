/*
 * Indexes a content list by path for direct lookup, while iteration still follows the original
 * list order.
 */
package r3.pack

import r3.content.Content

open class PackMap(private val list: List<Content>): Pack {
    constructor(iterable: Iterable<Content>) : this(iterable.toList())

    /**
     * If two items share a path, the map keeps the last one.
     */
    protected val map = list.associateBy { it.path }
    val size = list.size

    open fun get(path: String): Content? {
        return map[path]
    }

    override fun iterator(): Iterator<Content> {
        return list.iterator()
    }
}
