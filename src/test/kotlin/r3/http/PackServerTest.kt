/*
 * Starts real servers on free ports and talks raw HTTP to them, checking the pack server end to
 * end and the routing pieces one by one. get writes each request by hand so that Host and Origin
 * lines can be added, then parses the status, lowercased headers and body from the raw bytes.
 * serve runs a RouterServer only for the length of a block and stops it afterwards. The tests
 * cover a directory served through PackViewer, template packs, the viewer at the root, the host
 * and origin checks, HttpException replies and PipeRouter.
 */
package r3.http

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.Socket
import java.nio.file.Path
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

import r3.pack.RAMPack
import r3.pack.bytes

class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
    val text get() = String(body)
}

/** A plain HTTP/1.1 GET over a socket, so that Host and Origin can be set freely. */
fun get(port: Int, path: String, vararg extra: String): Reply {
    Socket("localhost", port).use { s ->
        val lines = listOf("GET $path HTTP/1.1", "Host: localhost:$port", *extra, "Connection: close")
        s.getOutputStream().write((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray())
        // readBytes returns only when the server closes the socket, which the Connection: close
        // line asks for, so the whole reply is in hand.
        val all = s.getInputStream().readBytes()
        // ISO-8859-1 maps each byte to exactly one char, so the index of the blank line in the
        // string is also its byte offset into all.
        val split = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        val head = String(all, 0, split, Charsets.ISO_8859_1).split("\r\n")
        // Header names are lowercased so lookups need not match the server's casing; a repeated
        // name keeps its last value.
        val headers = head.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        // The status code is the second word of the status line, and the body starts 4 bytes past
        // split, after the CRLF CRLF.
        return Reply(head[0].split(' ')[1].toInt(), headers, all.copyOfRange(split + 4, all.size))
    }
}

fun <T> serve(router: IRouter, block: (port: Int) -> T): T {
    // Port 0 lets the system pick a free port, which listeningPort reads back.
    val server = RouterServer(router, 0).apply { start() }
    try {
        return block(server.listeningPort)
    } finally {
        // The server stops even when block throws, so a failed test leaves no server running.
        server.stop()
    }
}

class PackServerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Body for img/logo.png, compared byte for byte with what the server sends.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 1, 2)

    @Test
    fun `the pack server serves a pack through the viewer`() {
        val root = dir.resolve("site").toFile()
        File(root, "img").mkdirs()
        File(root, "index.html").writeText("<h1>Home</h1>")
        File(root, "img/logo.png").writeBytes(png)
        File(root, "notes.txt").writeText("notes")
        File(root, "pack_list").writeText("notes.txt\nimg/logo.png\n")
        val log = ByteArrayOutputStream()
        val err = System.err
        // log writes to standard error, so an autoflushing stream here captures the logged lines,
        // and the check runs after the server stops.
        System.setErr(PrintStream(log, true))
        val server = startPackServer(root, 0)
        try {
            val port = server.listeningPort
            get(port, "/").let {
                assertEquals("<h1>Home</h1>", it.text)
                assertTrue(it.headers["content-type"]!!.startsWith("text/html"))
            }
            // Both the full name and the name without its extension must give the same bytes with
            // the image/png type.
            for (path in listOf("/img/logo.png", "/img/logo")) {
                val reply = get(port, path)
                assertEquals("image/png", reply.headers["content-type"])
                assertContentEquals(png, reply.body)
            }
            get(port, "/__pack_viewer__").let {
                assertEquals(PackViewer.CSP, it.headers["content-security-policy"])
                assertContentEquals(PackViewer.loadViewerHtmlBytes(), it.body)
            }
            assertEquals("""{"name":"site"}""", get(port, "/__pack_viewer_info__").text)
            assertEquals("notes", get(port, "/notes.txt").text)
            assertEquals(404, get(port, "/missing.txt").status)
            // A foreign Host or Origin line must be refused with 403 by HostOriginHandler, which
            // startPackServer puts ahead of the viewer's handlers.
            assertEquals(403, get(port, "/notes.txt", "Host: evil.example").status)
            assertEquals(403, get(port, "/notes.txt", "Origin: http://evil.example").status)
        } finally {
            server.stop()
            System.setErr(err)
        }
        // The captured log must hold a line for the 404 in status, method, path order.
        assertTrue(log.toString().lines().any { it.startsWith("404 GET /missing.txt") }, log.toString())
    }

    @Test
    fun `a pack without index html shows the viewer at the root`() {
        // The pack holds only a.txt, so there is no index.html for the root to show.
        File(dir.toFile(), "a.txt").writeText("a")
        val server = startPackServer(dir.toFile(), 0)
        try {
            val reply = get(server.listeningPort, "/")
            assertEquals(200, reply.status)
            assertContentEquals(PackViewer.loadViewerHtmlBytes(), reply.body)
        } finally {
            server.stop()
        }
    }

    /**
     * Both packs hold index.html and pack_list with texts naming their pack, and only the template
     * has t.css, so each reply tells which pack answered.
     */
    private val userPack = RAMPack(bytes("index.html", "user index"), bytes("pack_list", "user list"))
    private val templatePack = RAMPack(bytes("index.html", "template index"), bytes("pack_list", "template list"), bytes("t.css", "template css"))

    private fun handlersServe(handlers: List<ContentHandler>, vararg paths: String) =
        serve(HandlerRouter(handlers)) { port -> paths.map { get(port, it).text } }

    @Test
    fun `a template pack fills the gaps, or overrides the pack but for pack_list`() {
        // By default the user's files win and the template fills the gaps; with overrideTemplate
        // the template's index wins, yet pack_list stays the user's.
        assertEquals(listOf("user index", "user list", "template css"),
            handlersServe(PackViewer.createHandlers(userPack, templatePack = templatePack), "/", "/pack_list", "/t.css"))
        assertEquals(listOf("template index", "user list", "template css"),
            handlersServe(PackViewer.createHandlers(userPack, templatePack = templatePack, overrideTemplate = true), "/", "/pack_list", "/t.css"))
    }

    @Test
    fun `serveViewerAtRoot puts the viewer at the root unless a template pack is given`() {
        val viewer = String(PackViewer.loadViewerHtmlBytes())
        serve(HandlerRouter(PackViewer.createHandlers(userPack, serveViewerAtRoot = true))) { port ->
            val reply = get(port, "/")
            assertEquals(viewer, reply.text)
            assertEquals(PackViewer.CSP, reply.headers["content-security-policy"])
            assertEquals("user index", get(port, "/index.html").text)
        }
        // Once a template pack is given, the root shows the user's index.html instead of the
        // viewer.
        assertEquals(listOf("user index"),
            handlersServe(PackViewer.createHandlers(userPack, templatePack = templatePack, serveViewerAtRoot = true), "/"))
    }

    @Test
    fun `HostOriginHandler reads host and origin in their forms`() {
        val handler = HostOriginHandler()
        fun allowed(name: String, value: String) =
            runCatching { handler.handle(org.json.JSONObject().put(name, value), null) }.isSuccess
        for (host in listOf("localhost", "LOCALHOST:8080", "127.0.0.1:80", "[::1]:8080", "[::1]", "  "))
            assertTrue(allowed("host", host), host)
        for (host in listOf("evil.example", "localhost.evil.example", "[::2]:80"))
            assertTrue(!allowed("host", host), host)
        for (origin in listOf("http://localhost:3000", "HTTP://LocalHost", "http://[::1]:8080", "https://127.0.0.1"))
            assertTrue(allowed("origin", origin), origin)
        // An origin of null, a foreign host, a file scheme or text that is not a URI is refused.
        for (origin in listOf("null", "http://evil.example", "file://", "::not a uri"))
            assertTrue(!allowed("origin", origin), origin)
    }

    @Test
    fun `an HttpException gives its status and headers to the response`() {
        val handlers = listOf(ContentHandler { _, _ -> throw ForbiddenException("no", mapOf("X-Reason" to "test")) })
        serve(HandlerRouter(handlers)) { port ->
            val reply = get(port, "/any")
            assertEquals(403, reply.status)
            // get lowercases header names, hence x-reason.
            assertEquals("test", reply.headers["x-reason"])
        }
    }

    @Test
    fun `PipeRouter answers with the first router that has a response`() {
        val none = object : IRouter {
            override fun findRoute(session: IHTTPSession): Response? = null
        }
        fun answer(s: String) = HandlerRouter(listOf(ContentHandler { _, _ -> bytes("a.txt", s) }))
        // none gives null, so the first of the two HandlerRouters must answer and the second is
        // never reached.
        serve(PipeRouter(listOf(none, answer("first"), answer("second")))) { port ->
            assertEquals("first", get(port, "/").text)
        }
        // With only a router that gives null, the reply must be 404.
        serve(PipeRouter(listOf(none))) { port -> assertEquals(404, get(port, "/").status) }
    }
}
