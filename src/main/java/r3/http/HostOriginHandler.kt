/*
 * Rejects requests whose Host or Origin header names a host outside an allowed set, throwing
 * ForbiddenException before any content is produced. Both checks reduce the header to a lowercase
 * bare host name, with the port and IPv6 brackets dropped, and compare it exactly with the set. A
 * missing or blank header passes.
 */
package r3.http

import java.net.URI
import java.util.Locale

import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response

import r3.content.Content

/**
 * Entries must be lowercase and unbracketed, because header values are normalized that way before
 * lookup.
 */
class HostOriginHandler(
    val allowedHosts: Set<String> = setOf("localhost", "127.0.0.1", "::1")
) : ContentHandler {

    override fun handle(header: JSONObject, content: Content?): Content? {
        // 1. Host Header check: Strictly match the host portion (case-insensitive)
        val hostHeader = header.optString("host", "").trim()
        // For example, "LOCALHOST:8080" becomes "localhost" and "[::1]:80" becomes "::1".
        if (hostHeader.isNotEmpty()) {
            // A bracketed IPv6 literal contains colons, so cut at the closing bracket instead of the first ':'
            val hostName = (if (hostHeader.startsWith("[")) hostHeader.substringBefore(']') + "]" else hostHeader.substringBefore(':'))
                .removeSurrounding("[", "]")
                .lowercase(Locale.ROOT)
            if (hostName !in allowedHosts) {
                throw ForbiddenException("Forbidden: Invalid Host header '$hostHeader'")
            }
        }

        // 2. Origin Header check: Parse the Origin URI and strictly match the host portion
        val originHeader = header.optString("origin", "").trim()
        if (originHeader.isNotEmpty()) {
            val originHost = try {
                // A value with no host part, such as "null", gives a null host. A parse error also
                // ends up as null, so both are rejected below.
                URI(originHeader).host?.removeSurrounding("[", "]")?.lowercase(Locale.ROOT)
            } catch (e: Exception) {
                null
            }
            if (originHost == null || originHost !in allowedHosts) {
                throw ForbiddenException("Forbidden: Invalid Origin header '$originHeader'")
            }
        }

        // Safe to proceed to downstream handlers
        return null
    }

    /**
     * An empty body, so responses pass through unchanged.
     */
    override fun onResponse(header: JSONObject, response: Response) {

    }
}
