/*
 * A singleton map from extensions to MIME type strings, filled once at initialization by parsing
 * an embedded comma-separated table. getMimeType turns a path into an extension and getMimeTypeExt
 * turns that into a type, with application/octet-stream as the fallback. getExtensionForMimeType
 * goes the other way by scanning the entries. The object is itself the HashMap, so every lookup
 * reads this one table.
 */
package r3.http

import java.util.Locale

import r3.io.getExtension

object MimeMap : HashMap<String, String>() {

    init {
        // Each entry is one extension,type line, and the text-like types carry a utf-8 charset
        // parameter that becomes part of the stored value.
        val mapping = """
            # Default fallback
            bin,application/octet-stream
            
            # HTML, XHTML & Dynamic Web Templates
            html,text/html;charset=utf-8
            htm,text/html;charset=utf-8
            xhtml,application/xhtml+xml
            shtml,text/html;charset=utf-8
            shtm,text/html;charset=utf-8
            php,text/html;charset=utf-8
            phtml,text/html;charset=utf-8
            php4,text/html;charset=utf-8
            php5,text/html;charset=utf-8
            do,text/html;charset=utf-8
            action,text/html;charset=utf-8
            jsp,text/html;charset=utf-8
            jspx,text/html;charset=utf-8
            asp,text/html;charset=utf-8
            aspx,text/html;charset=utf-8
            cfm,text/html;charset=utf-8
            cfc,text/html;charset=utf-8
            cgi,text/html;charset=utf-8
            pl,text/html;charset=utf-8
            
            # Stylesheets, Scripts & Web Assets
            css,text/css
            js,text/javascript
            mjs,text/javascript
            cjs,text/javascript
            wasm,application/wasm
            map,application/json
            json,application/json
            jsonld,application/ld+json
            xml,application/xml
            webmanifest,application/manifest+json
            rss,application/rss+xml
            atom,application/atom+xml
            
            # Images
            jpg,image/jpeg
            jpeg,image/jpeg
            png,image/png
            gif,image/gif
            webp,image/webp
            avif,image/avif
            svg,image/svg+xml
            ico,image/x-icon
            bmp,image/bmp
            
            # Fonts
            woff,font/woff
            woff2,font/woff2
            ttf,font/ttf
            otf,font/otf
            eot,application/vnd.ms-fontobject
            
            # Audio
            mp3,audio/mpeg
            aac,audio/aac
            m4a,audio/mp4
            oga,audio/ogg
            opus,audio/opus
            flac,audio/flac
            wav,audio/wav
            weba,audio/webm
            mid,audio/midi
            midi,audio/midi
            
            # Video
            mp4,video/mp4
            m4v,video/mp4
            webm,video/webm
            mkv,video/x-matroska
            avi,video/x-msvideo
            mpg,video/mpeg
            mpeg,video/mpeg
            ogv,video/ogg
            3gp,video/3gpp
            
            # Documents & Text
            txt,text/plain;charset=utf-8
            ts,text/plain;charset=utf-8
            md,text/markdown;charset=utf-8
            csv,text/csv
            rtf,application/rtf
            pdf,application/pdf
            doc,application/msword
            docx,application/vnd.openxmlformats-officedocument.wordprocessingml.document
            ppt,application/vnd.ms-powerpoint
            pptx,application/vnd.openxmlformats-officedocument.presentationml.presentation
            xls,application/vnd.ms-excel
            xlsx,application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
            odt,application/vnd.oasis.opendocument.text
            epub,application/epub+zip
            
            # Archives & Compression
            zip,application/zip
            tar,application/x-tar
            gz,application/gzip
            bz,application/x-bzip
            bz2,application/x-bzip2
            7z,application/x-7z-compressed
            rar,application/vnd.rar
            ogx,application/ogg
            
            # Source Code
            java,text/plain;charset=utf-8
            kt,text/plain;charset=utf-8
        """.trimIndent()

        mapping.lineSequence().forEach { line ->
            val trimmedLine = line.trim()
            // Blank lines, # comments and lines without a comma are dropped silently rather than
            // raising an error.
            if (trimmedLine.isNotBlank() && !trimmedLine.startsWith("#") && trimmedLine.contains(',')) {
                // Splitting happens at the first comma only, so 'css,text/css' gives the key css
                // and the value text/css, and any later commas stay in the type.
                val firstComma = trimmedLine.indexOf(',')
                val ext = trimmedLine.substring(0, firstComma).trim()
                val mime = trimmedLine.substring(firstComma + 1).trim()
                // A repeated extension overwrites the earlier entry, so the last line for a key
                // wins.
                put(ext, mime)
            }
        }
    }

    /**
     * Returning the object on Java deserialization keeps a second instance of this HashMap
     * subclass from appearing.
     */
    private fun readResolve(): Any = MimeMap

    fun getMimeTypeExt(ext: String): String {
        // The key is used exactly as given, so 'PNG' misses here and falls back to octet-stream.
        return this[ext] ?: "application/octet-stream"
    }

    fun getMimeType(path: String): String {
        return getMimeTypeExt(getExtension(path).lowercase(Locale.getDefault()))
    }

    fun getExtensionForMimeType(mimeType: String): String {
        val target = mimeType.lowercase(Locale.getDefault())
        // Many keys share the text/plain and text/html values, and HashMap iteration order is
        // unspecified, so these two families get a fixed answer whether or not a charset is
        // present.
        if (target.startsWith("text/plain")) return "txt"
        if (target.startsWith("text/html")) return "html"
        // Any other type needs an exact match that includes its parameters, and where keys share a
        // value, such as jpg and jpeg, whichever the map yields first is returned.
        val match = entries.firstOrNull { it.value.lowercase(Locale.getDefault()) == target }
        return match?.key ?: ""
    }
}
