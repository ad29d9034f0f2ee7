@file:JvmName("UtilKt")

package r3.util

/**
 * The shared secure generator for keys, nonces and stream ids.
 */
val srnd = SecureRandomSequence()
