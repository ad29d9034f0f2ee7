/*
 * Adds a name property to Key256, IdentityKey, PeerKey and ServerKey, rewrapping their bytes as a
 * Key256 for one shared NameGen.
 */
@file:JvmName("KeyTypesKt")

package r3.pke

import r3.app.NameGen
import r3.key.Key256

private val nameGen = NameGen()

val Key256.name: String
    get() = nameGen.generateName(this)

val IdentityKey.name: String
    get() = nameGen.generateName(Key256(this.arr))

val PeerKey.name: String
    get() = nameGen.generateName(Key256(this.arr))

val ServerKey.name: String
    get() = nameGen.generateName(Key256(this.arr))
