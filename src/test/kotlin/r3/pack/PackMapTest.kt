/*
 * Tests path lookup in the pack maps and MIME lookup in MimeMap. PackMap matches exact paths only
 * and keeps insertion order. LoosePackMap resolves many altered forms of a path and falls back to
 * default or lone html pages for index requests. MHTPackMap also matches MHTML part names, and its
 * path helpers produce the normalised forms shown.
 */
package r3.pack

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

import r3.http.MimeMap

class PackMapTest {
    private val items = listOf(
        bytes("Docs/Résumé (1).html", ""), bytes("my_file.txt", ""), bytes("page.htm", ""),
        bytes("photo.jpg", ""), bytes("img/logo.png", ""), bytes("a/index.css", ""), bytes("b/index.css", ""),
    )

    /**
     * Gives the matched item's path, or null when nothing matches.
     */
    private fun LoosePackMap.find(path: String) = get(path)?.path

    @Test
    fun `PackMap finds exact paths only`() {
        val map = PackMap(items)
        assertEquals("page.htm", map.get("page.htm")?.path)
        assertNull(map.get("/page.htm"))
        assertNull(map.get("PAGE.htm"))
        // Iterating the map yields the items in the order given.
        assertEquals(items.map { it.path }, map.map { it.path })
    }

    @Test
    fun `LoosePackMap finds normalised and loose forms`() {
        val map = LoosePackMap(items)
        // A request still resolves after these changes: a leading slash, a different case,
        // percent-encoding, a query or fragment, accents, "..", punctuation for underscores,
        // dropped underscores, htm/html or jpg/jpeg swaps, a missing extension, a scheme and host,
        // or an extra leading folder.
        val expected = mapOf(
            "Docs/Résumé (1).html" to "Docs/Résumé (1).html",
            "/docs/RESUME%20(1).html?x=1#top" to "Docs/Résumé (1).html",
            "docs/other/../resume_1_.html" to "Docs/Résumé (1).html",
            "myfile.txt" to "my_file.txt",
            "page.html" to "page.htm",
            "photo.jpeg" to "photo.jpg",
            "img/logo" to "img/logo.png",
            "http://host/b/index.css" to "b/index.css",
            "x/a/index.css" to "a/index.css",
        )
        for ((request, path) in expected) assertEquals(path, map.find(request), request)
        // docs/resume.html fails because it lacks the "(1)" part, and a data: URI resolves to
        // nothing.
        for (request in listOf("nothing.txt", "nothing.txt", "data:text/plain,x", "docs/resume.html")) assertNull(map.find(request), request)
    }

    @Test
    fun `index requests fall back to default pages or a single html file`() {
        // For "/", main.htm is chosen over home.html and x.html.
        assertEquals("main.htm", LoosePackMap(listOf(bytes("main.htm", ""), bytes("home.html", ""), bytes("x.html", ""))).find("/"))
        // With a single html file, even a request for index.html gets that file.
        assertEquals("only.html", LoosePackMap(listOf(bytes("only.html", ""), bytes("a.css", ""))).find("index.html"))
        // Two html files and no default page leave an index request unresolved.
        assertNull(LoosePackMap(listOf(bytes("one.html", ""), bytes("two.html", ""))).find(""))
    }

    @Test
    fun `MHTPackMap matches loosely and cleans paths`() {
        // A cid: reference with a trailing @mhtml.blink is matched to img/logo.png by its name.
        assertEquals("img/logo.png", MHTPackMap(items).find("cid:logo@mhtml.blink"))
        assertEquals("parts/frame-1@mhtml.css", MHTPackMap(listOf(bytes("parts/frame-1@mhtml.css", ""))).find("frame-1@mhtml.blink"))
        // cleanPath drops the leading slash, query and fragment, resolves "..", lowers case, folds
        // accents, and turns the space and parentheses into underscores.
        assertEquals("docs/resume_1_.html", MHTPackMap.cleanPath("/Docs/x/../Résumé (1).HTML?q#f"))
        // toCompact decodes %20 and the plus, lowers case and drops the separators:
        // "My%20Page+1.HTM" becomes "mypage1.htm".
        assertEquals("mypage1.htm", MHTPackMap.toCompact("My%20Page+1.HTM"))
    }

    @Test
    fun `MimeMap maps paths, extensions and types`() {
        assertEquals("image/png", MimeMap.getMimeType("img/Logo.PNG"))
        // htm maps to the HTML type with a UTF-8 charset.
        assertEquals("text/html;charset=utf-8", MimeMap.getMimeTypeExt("htm"))
        assertEquals("application/octet-stream", MimeMap.getMimeType("file.unknown"))
        assertEquals("application/octet-stream", MimeMap.getMimeType("no_extension"))
        // Type lookup ignores case, and an unknown type gives an empty string.
        assertEquals("png", MimeMap.getExtensionForMimeType("IMAGE/PNG"))
        assertEquals("txt", MimeMap.getExtensionForMimeType("text/plain"))
        assertEquals("", MimeMap.getExtensionForMimeType("application/x-unknown"))
    }
}
