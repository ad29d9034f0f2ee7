/*
 * Builds the standard handlers of a handler list: a log router, the welcome redirect of "/" and
 * the handler that answers paths from a pack.
 */
package r3.http

import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response

import r3.content.Content
import r3.io.log
import r3.pack.LoosePackMap
import r3.pack.Pack
import r3.pack.PackMap

object HandlerFactory {
    /**
     * Passes every request on and logs each response's status and path, only errors (400 and up)
     * when logErrorsOnly is set.
     */
    fun createLogRouter(logErrorsOnly: Boolean = false): ContentHandler = object : ContentHandler {
        override fun handle(header: JSONObject, content: Content?): Content? = null

        override fun onResponse(header: JSONObject, response: Response) {
            val status = response.status.requestStatus
            if (!logErrorsOnly || status >= 400) {
                log("$status ${header.optString("method")} ${header.optString("path")}")
            }
        }
    }

    /**
     * Points a request for "/" at "/index.html" and passes it on.
     */
    fun createWelcomeHandler(): ContentHandler = ContentHandler { header, _ ->
        if (header.optString("path") == "/") header.put("path", "/index.html")
        null
    }

    /**
     * Answers a path with the pack's Content, looked up through LoosePackMap when loose, else
     * through PackMap; the map is built once, here.
     */
    fun createPackHandler(pack: Pack, loose: Boolean = true): ContentHandler {
        val map = if (loose) LoosePackMap(pack) else PackMap(pack)
        return ContentHandler { header, _ -> map.get(header.optString("path").removePrefix("/")) }
    }
}
