/*
 * The 32-byte symmetric key that two peers share.
 */
package r3.encryption

import r3.key.Key256

class CipherKey(arr: ByteArray) : Key256(arr)
