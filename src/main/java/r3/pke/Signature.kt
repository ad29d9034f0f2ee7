/*
 * A signature (h, s): with r = m^s * y^h mod prime, h is the SHA-256 of r's bytes followed by the
 * signed data.
 */
package r3.pke

import java.math.BigInteger

data class Signature(val h: BigInteger, val s: BigInteger)
