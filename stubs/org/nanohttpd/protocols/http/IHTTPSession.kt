/*
 * Stand-in: the org.nanohttpd package layout was never released to a registry. This names the
 * session type of the served org.nanohttpd:nanohttpd 2.3.1, which does the work.
 */
package org.nanohttpd.protocols.http

typealias IHTTPSession = fi.iki.elonen.NanoHTTPD.IHTTPSession
