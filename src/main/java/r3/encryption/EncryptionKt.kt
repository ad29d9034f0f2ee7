@file:JvmName("EncryptionKt")

package r3.encryption

import java.math.BigInteger

import r3.hash.hash256

/**
 * Hashes the shared Diffie-Hellman value into a CipherKey, so both sides get the same key.
 */
fun createCipherKey(shared: BigInteger): CipherKey = CipherKey(hash256(shared.toByteArray()))
