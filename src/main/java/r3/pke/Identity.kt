package r3.pke

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest

import r3.encryption.CipherKey
import r3.hash.hash
import r3.hash.hash256
import r3.hash.hash512
import r3.io.Writable
import r3.io.readBigInteger
import r3.io.write
import r3.util.LGMRandomSequence
import r3.util.srnd

/**
 * represent an identity:
 * (m,x), where x is random. This the private key which should
 * be secret. (m^x,m) is the public key, which should be a secret shared
 * only between peers.
 *
 * The SHA256 hash of (m^x) serves as [IdentityKey], which is the
 * public identifier of an [Identity] intended for widespread distribution.
 * */
class Identity : Writable {
    val m: BigInteger
    val x: BigInteger

    val key: IdentityKey
        get() = IdentityKey(hash256(m.modPow(x, prime).toByteArray()))

    /** create random identity */
    constructor() {
        m = BigInteger(1, srnd.getByteArray(primeBits))
        x = BigInteger(1, srnd.getByteArray(primeBits)).mod(prime)
    }

    /** deterministically get an identity from a String */
    constructor(str: String) {
        val bytes = str.toByteArray(Charsets.UTF_8)
        val rnd = LGMRandomSequence(hash256(bytes))
        m = BigInteger(1, rnd.getByteArray(primeBits))
        x = BigInteger(1, rnd.getByteArray(primeBits)).mod(prime)
    }

    /** deterministically get an identity from an arbitrary seed byte array */
    constructor(seed: ByteArray) {
        val rnd = LGMRandomSequence(hash512(seed))
        m = BigInteger(1, rnd.getByteArray(primeBits))
        x = BigInteger(1, rnd.getByteArray(primeBits)).mod(prime)
    }

    constructor(m: BigInteger, x: BigInteger) {
        this.m = m
        this.x = x
    }

    fun sign(istream: InputStream): Signature {
        val md = MessageDigest.getInstance("SHA-256")

        // k is a random private key
        val ip = prime.subtract(BigInteger.ONE)
        val k = BigInteger(1, srnd.getByteArray(primeBits))
        val r = m.modPow(k, prime)
        md.update(r.toByteArray())
        val h = BigInteger(1, hash(md, istream))
        val s = k.add(ip.subtract(x.multiply(h).mod(ip))).mod(ip)

        return Signature(h, s)
    }

    fun sign(arr: ByteArray): Signature {
        return sign(ByteArrayInputStream(arr))
    }

    fun sign(to: Peer, contentKey: ContentKey, eMeta: ByteArray): Signature {
        val baos = ByteArrayOutputStream()
        baos.write(key.arr)
        baos.write(to.key.arr)
        baos.write(contentKey.arr)
        baos.write(eMeta)
        val bs = baos.toByteArray()
        return sign(bs)
    }

    /** this is the public member of this identity: public (m,y) where y=m^x.
     * Distribute these strictly peer to peer! */
    fun asPeer(): Peer {
        return Peer(m, m.modPow(x, prime))
    }

    /** get the symmetric cipher key for sharing data  */
    fun createCipherKey(my: BigInteger): CipherKey {
        val mxy = my.modPow(x, prime)
        return r3.encryption.createCipherKey(mxy)
    }

    override fun write(dos: DataOutputStream) {
        m.write(dos)
        x.write(dos)
    }

    companion object {
        fun read(dis: DataInputStream): Identity {
            val m = dis.readBigInteger()
            val x = dis.readBigInteger()
            return Identity(m, x)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Identity
        return (key == other.key)
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun toString(): String {
        return "Identity: $key"
    }
}
