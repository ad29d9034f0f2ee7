/*
 * Stand-in: the org.nanohttpd package layout was never released to a registry. These name the
 * response types of the served org.nanohttpd:nanohttpd 2.3.1, which does the work.
 */
package org.nanohttpd.protocols.http.response

typealias Response = fi.iki.elonen.NanoHTTPD.Response
typealias Status = fi.iki.elonen.NanoHTTPD.Response.Status
