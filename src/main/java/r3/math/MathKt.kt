/*
 * Short names for the BigInteger constants one and two.
 */
@file:JvmName("MathKt")

package r3.math

import java.math.BigInteger

val ONE: BigInteger = BigInteger.ONE
val TWO: BigInteger = BigInteger.TWO
