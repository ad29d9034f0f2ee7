/*
 * One step of a handler list: handle answers a request header (the request headers with "path"
 * and "method") with Content, or passes with null; onResponse then sees every response.
 */
package r3.http

import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response

import r3.content.Content

fun interface ContentHandler {
    fun handle(header: JSONObject, content: Content?): Content?

    fun onResponse(header: JSONObject, response: Response) {}
}
