/*
 * A 32-byte key that identifies a Peer.
 */
package r3.pke

import r3.key.Key256

class PeerKey(arr: ByteArray) : Key256(arr)
