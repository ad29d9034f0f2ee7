/*
 * A NanoHTTPD server on hostname:port that answers every request through an IRouter, with a 404
 * when the router has no answer.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

class RouterServer(val router: IRouter, port: Int, hostname: String = "localhost") : NanoHTTPD(hostname, port) {
    override fun serve(session: IHTTPSession): Response =
        router.findRoute(session) ?: newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
}
