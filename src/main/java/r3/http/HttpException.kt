/*
 * A runtime exception that carries an HTTP status and optional extra response headers.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

open class HttpException(val status: Status, message: String, val headers: Map<String, String> = emptyMap()) : RuntimeException(
    message
)
