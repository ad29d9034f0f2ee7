/*
 * Tests for Identity, Peer, Signature and the 256-bit key types. verifies recomputes r from the
 * peer's public values and the signature, then compares the hash with h. The tests check how
 * identities are created, signatures for plain data and for key hand-over, agreement on a cipher
 * key over a shared base, round-trips through streams, and key names.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

import r3.hash.hash256
import r3.key.Key256

class IdentityTest {
    /** With r = m^s * y^h mod prime, the signature holds when h = SHA-256(r, data). */
    private fun verifies(peer: Peer, sig: Signature, data: ByteArray): Boolean {
        // Uses the package-level prime. With the right peer, this value of r matches the one
        // hashed when signing.
        val r = peer.m.modPow(sig.s, prime).multiply(peer.y.modPow(sig.h, prime)).mod(prime)
        // BigInteger(1, …) reads the digest as unsigned. r.toByteArray() is two's-complement and
        // may carry a leading zero byte, so the signer must encode r the same way.
        return BigInteger(1, hash256(r.toByteArray() + data)) == sig.h
    }

    @Test
    fun `identities are random or derived from a string or seed`() {
        // Two identities made without arguments are expected to differ.
        assertNotEquals(Identity(), Identity())
        assertEquals(Identity("alice"), Identity("alice"))
        assertNotEquals(Identity("alice"), Identity("alicf"))
        assertEquals(Identity(byteArrayOf(1, 2, 3)), Identity(byteArrayOf(1, 2, 3)))
        assertNotEquals(Identity(byteArrayOf(1, 2, 3)), Identity(byteArrayOf(1, 2, 4)))
        val id = Identity("alice")
        assertTrue(id.key.arr.contentEquals(id.asPeer().key.arr))
        assertEquals(id.key, IdentityKey(id.key.toString()))
    }

    @Test
    fun `signatures check against the peer`() {
        val id = Identity()
        val data = "some data".toByteArray()
        assertTrue(verifies(id.asPeer(), id.sign(data), data))
        assertTrue(verifies(id.asPeer(), id.sign(ByteArrayInputStream(data)), data))
        // Changing the data, or checking against another identity's peer, must fail.
        assertTrue(!verifies(id.asPeer(), id.sign(data), "other data".toByteArray()))
        assertTrue(!verifies(Identity().asPeer(), id.sign(data), data))

        val to = Identity().asPeer()
        val contentKey = ContentKey(ByteArray(32) { 5 })
        val eMeta = byteArrayOf(9, 8, 7)
        val sig = id.sign(to, contentKey, eMeta)
        // The hand-over signature covers the signer key, the recipient key, the content key and
        // eMeta, joined in that order.
        assertTrue(verifies(id.asPeer(), sig, id.key.arr + to.key.arr + contentKey.arr + eMeta))
    }

    @Test
    fun `two identities on one base agree on a cipher key`() {
        val m = Identity().m
        // All three identities share base m, and each has a fresh x.
        val (a, b, c) = List(3) { Identity(m, Identity().x) }
        // a combines with b's y and b combines with a's y, and both must reach the same key. A
        // third identity c reaches a different key.
        assertEquals(a.createCipherKey(b.asPeer().y), b.createCipherKey(a.asPeer().y))
        assertNotEquals(a.createCipherKey(b.asPeer().y), c.createCipherKey(a.asPeer().y))
    }

    @Test
    fun `an identity reads back what it wrote`() {
        val id = Identity()
        val baos = ByteArrayOutputStream()
        // Closing the DataOutputStream flushes it before the bytes are read back.
        DataOutputStream(baos).use { id.write(it) }
        val read = Identity.read(DataInputStream(ByteArrayInputStream(baos.toByteArray())))
        assertEquals(id, read)
        // Also compares the secret x directly.
        assertEquals(id.x, read.x)
    }

    @Test
    fun `keys of every kind have stable, distinct names`() {
        // Key i has byte j = (j*i + i) cut to a byte. For i = 3 this gives 3, 6, 9, and so on.
        val keys = List(50) { i -> ByteArray(32) { (it * i + i).toByte() } }
        for (make in listOf<(ByteArray) -> Key256>(::Key256, ::IdentityKey, ::PeerKey, ::ServerKey)) {
            val names = keys.map { make(it).name }
            // Building from a copy checks that the name depends on the bytes, not on the array
            // instance.
            assertEquals(names, keys.map { make(it.copyOf()).name })
            assertEquals(names.size, names.toSet().size)
            assertTrue(names.all { it.isNotEmpty() })
        }
        // An IdentityKey and a Key256 with the same bytes get the same name.
        assertEquals(IdentityKey(keys[3]).name, Key256(keys[3]).name)
    }
}
