/*
 * Marks a source of Content items that can be iterated over.
 */
package r3.pack

import r3.content.Content

interface Pack: Iterable<Content>
