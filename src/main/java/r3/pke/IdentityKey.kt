package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

/**
 * represent a 32 byte Ring3 identifier
 **/
class IdentityKey : Key256 {

    constructor(arr: ByteArray) : super(arr) {}

    /**
     * read from String key of form UBase64.encode(arr)
     * */
    constructor(str: String) : this(fromUBase64(str)) {}

    constructor(key: Key256) : this(key.arr) {}

    companion object {
        fun read(dis: DataInputStream): IdentityKey {
            return IdentityKey(Key256.read(dis).arr)
        }
    }


}
