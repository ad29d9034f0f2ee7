/*
 * Serves one pack on localhost through the built-in viewer: a directory (DirPack), a .zip
 * (ZipPack) or a .pack file (BinaryPack.open), on the given port, 8080 by default.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlin.system.exitProcess

import r3.pack.BinaryPack
import r3.pack.DirPack
import r3.pack.Pack
import r3.pack.ZipPack
import r3.source.FileSource

fun openPack(file: File): Pack = when {
    file.isDirectory -> DirPack(file)
    file.name.endsWith(".zip", ignoreCase = true) -> ZipPack(file)
    else -> BinaryPack.open(FileSource(file))
}

/**
 * Starts a RouterServer with HostOriginHandler in front of PackViewer's handlers for the pack.
 */
fun startPackServer(file: File, port: Int): RouterServer {
    val handlers = listOf(HostOriginHandler()) + PackViewer.createHandlers(openPack(file), file.name)
    return RouterServer(HandlerRouter(handlers), port).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
}

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("Usage: java -jar r3.jar <pack directory, .zip or .pack> [port]")
        exitProcess(1)
    }
    val server = startPackServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
    println("Serving ${args[0]} at http://localhost:${server.listeningPort}/")
}
