/*
 * The public side (m, y = m^x mod prime) of an Identity; its key is the SHA-256 of y, the same
 * bytes as the identity's own key.
 */
package r3.pke

import java.math.BigInteger

import r3.hash.hash256

class Peer(val m: BigInteger, val y: BigInteger) {
    val key: PeerKey
        get() = PeerKey(hash256(y.toByteArray()))
}
