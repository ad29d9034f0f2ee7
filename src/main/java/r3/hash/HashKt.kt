@file:JvmName("HashKt")

package r3.hash

import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * Feeds the whole stream into md, after whatever it was given before, and returns the digest.
 */
fun hash(md: MessageDigest, istream: InputStream): ByteArray {
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val r = istream.read(buffer)
        if (r < 0) break
        md.update(buffer, 0, r)
    }
    return md.digest()
}

fun hash256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

fun hash512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)

/**
 * Decodes URL-safe Base64, with or without padding.
 */
fun fromUBase64(str: String): ByteArray = Base64.getUrlDecoder().decode(str)
