/*
 * Serves a built-in HTML pack viewer from the classpath and assembles the ordered handler list
 * that puts it in front of a pack. The viewer bytes are loaded once and cached. createHandlers
 * then chains the following pieces in order: a log router, the viewer and info routes, an optional
 * welcome page, the pack and template handlers, and a final viewer fallback.
 */
package r3.http

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response

import r3.content.BinaryContent
import r3.content.Content
import r3.pack.Pack
import r3.pack.RAMPack

object PackViewer {
    const val RESOURCE_PATH = "playlist/index.html"
    const val VIEWER_PATH = "/__pack_viewer__"
    const val INFO_PATH = "/__pack_viewer_info__"

    // Content security policy for the viewer (allows inline scripts and styles)
    const val CSP = "default-src 'self' data: blob: 'unsafe-inline' 'unsafe-eval'; img-src 'self' data: blob:; media-src 'self' data: blob:; connect-src 'self'; font-src 'self' data:; object-src 'none'; base-uri 'self';"

    // Loaded once, thread-safe, on first use
    private val defaultViewerBytes: ByteArray by lazy {
        // Three class loaders are tried in turn, and loading fails with an error only when none of
        // them finds the resource.
        Thread.currentThread().contextClassLoader?.getResourceAsStream(RESOURCE_PATH)?.use { it.readBytes() }
            ?: PackViewer::class.java.classLoader?.getResourceAsStream(RESOURCE_PATH)?.use { it.readBytes() }
            ?: ClassLoader.getSystemResourceAsStream(RESOURCE_PATH)?.use { it.readBytes() }
            ?: error("Failed to load built-in Pack Viewer resource from classpath ($RESOURCE_PATH)")
    }

    @JvmStatic
    fun loadViewerHtmlBytes(): ByteArray = defaultViewerBytes.copyOf()

    @JvmStatic
    fun loadViewerContent(): BinaryContent {
        // The cached array itself is passed here, not a copy.
        return BinaryContent(defaultViewerBytes, "index.html", "html")
    }

    @JvmStatic
    fun createDefaultTemplatePack(): Pack {
        return RAMPack(listOf(loadViewerContent()))
    }

    @JvmStatic
    @JvmOverloads
    fun createHandlers(
        pack: Pack,
        packName: String = "Pack Viewer",
        loose: Boolean = true,
        templatePack: Pack? = null,
        overrideTemplate: Boolean = false,
        serveViewerAtRoot: Boolean = false,
        logErrorsOnly: Boolean = false,
        viewerContentProvider: () -> Content = { loadViewerContent() }
    ): List<ContentHandler> {

        // The info route answers with a small JSON object, for example {"name":"Pack Viewer"},
        // which is built once per call.
        val infoBytes = JSONObject().put("name", packName).toString().toByteArray(Charsets.UTF_8)
        // A template pack disables the root viewer even when serveViewerAtRoot is set, leaving "/"
        // to the template or to the fallback.
        val useRootViewer = serveViewerAtRoot && templatePack == null

        val handlers = mutableListOf<ContentHandler>()

        handlers.add(HandlerFactory.createLogRouter(logErrorsOnly))

        // Viewer routes, and the CSP on their responses
        val viewerHandler = ContentHandler { header, _ ->
            when (header.optString("path", "")) {
                VIEWER_PATH -> viewerContentProvider()
                "/" -> if (useRootViewer) viewerContentProvider() else null
                INFO_PATH -> BinaryContent(infoBytes, "pack_info.json", "json")
                else -> null
            }
        }
        // Handling is delegated to the lambda, but onResponse is replaced, so the CSP header goes
        // only on viewer responses and never on the info JSON.
        object : ContentHandler by viewerHandler {
            override fun onResponse(header: JSONObject, response: Response) {
                val path = header.optString("path", "")
                if (path == VIEWER_PATH || (useRootViewer && path == "/")) {
                    response.addHeader("Content-Security-Policy", CSP)
                }
            }
        }.let { handlers.add(it) }

        // Skip the default welcome page when the viewer is at the root
        if (!useRootViewer) {
            handlers.add(HandlerFactory.createWelcomeHandler())
        }

        // With an override, the template handler comes before the user pack. Without one, the pack
        // comes first and the template only fills the gaps.
        if (overrideTemplate && templatePack != null) {
            val templateHandler = HandlerFactory.createPackHandler(templatePack, loose)
            val maskedTemplateHandler = object : ContentHandler by templateHandler {
                override fun handle(header: JSONObject, content: Content?): Content? {
                    // The check matches both "pack_list" and "/pack_list", because any leading
                    // slash is removed first.
                    return if (header.optString("path", "").removePrefix("/") == "pack_list") {
                        null // Blocks pack_list at template level so that the user's file is served
                    } else templateHandler.handle(header, content)
                }

                override fun onResponse(header: JSONObject, response: Response) {
                    templateHandler.onResponse(header, response)
                }
            }
            handlers.add(maskedTemplateHandler)
            handlers.add(HandlerFactory.createPackHandler(pack, loose))
        } else {
            handlers.add(HandlerFactory.createPackHandler(pack, loose))
            if (templatePack != null) handlers.add(HandlerFactory.createPackHandler(templatePack, loose))
        }

        // Last fallback: the viewer for "/" and "/index.html"
        handlers.add(ContentHandler { header, _ ->
            when (header.optString("path", "/")) {
                "/", "/index.html" -> viewerContentProvider()
                else -> null
            }
        })

        // When a header has no path, this fallback reads it as "/" and serves the viewer, whereas
        // the first viewer handler reads it as empty and passes.
        return handlers
    }
}
