/*
 * What is known of a file before its bytes are read: name (its path), type (its extension),
 * length and creation time.
 */
package r3.content

data class ContentMeta(val name: String, val type: String, val length: Long, val created: Long)
