/*
 * A 32-byte key that identifies a server.
 */
package r3.pke

import r3.key.Key256

class ServerKey(arr: ByteArray) : Key256(arr)
