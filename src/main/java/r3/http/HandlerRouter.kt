/*
 * Runs a handler list for a request. The header holds the request headers, whose names NanoHTTPD
 * lowercases, with "path" and "method". The handlers are asked in order and the first Content wins,
 * served with its MIME type and length; an HttpException becomes its status and headers, and no
 * Content a 404. Every handler then sees the response in onResponse.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

class HandlerRouter(val handlers: List<ContentHandler>) : IRouter {
    override fun findRoute(session: IHTTPSession): Response {
        val header = JSONObject(session.headers)
            .put("path", session.uri)
            .put("method", session.method.name)
        val response = try {
            val content = handlers.firstNotNullOfOrNull { it.handle(header, null) }
                ?: throw NotFoundException("Not Found: ${session.uri}")
            NanoHTTPD.newFixedLengthResponse(Status.OK, content.mimeType, content.createInputStream(), content.length)
        } catch (e: HttpException) {
            NanoHTTPD.newFixedLengthResponse(e.status, NanoHTTPD.MIME_PLAINTEXT, e.message).also { r ->
                e.headers.forEach { (name, value) -> r.addHeader(name, value) }
            }
        }
        handlers.forEach { it.onResponse(header, response) }
        return response
    }
}
