/*
 * Raises a 403 by fixing the status to Status.FORBIDDEN.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

class ForbiddenException(
    message: String,
    headers: Map<String, String> = emptyMap()
) : HttpException(Status.FORBIDDEN, message, headers)
