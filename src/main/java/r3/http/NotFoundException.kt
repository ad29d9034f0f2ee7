/*
 * Raises a 404 by fixing the status to Status.NOT_FOUND.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

class NotFoundException(
    message: String = "Not Found",
    headers: Map<String, String> = emptyMap()
) : HttpException(Status.NOT_FOUND, message, headers)
