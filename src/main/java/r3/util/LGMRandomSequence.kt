/*
 * A deterministic sequence from Lewis, Goodman and Miller's minimal standard (Lehmer) generator,
 * x' = 16807 x mod (2^31 - 1). The seed is cut into 4-byte pieces, each the start of its own
 * generator, and the generators take turns, so the same seed gives the same bytes and every seed
 * byte counts.
 */
package r3.util

class LGMRandomSequence(seed: ByteArray) {
    private val states = LongArray(maxOf(1, (seed.size + 3) / 4)) { i ->
        var v = 0L
        for (j in 4 * i until minOf(seed.size, 4 * i + 4)) v = (v shl 8) or (seed[j].toLong() and 0xFF)
        (v % MODULUS).let { if (it == 0L) 1L else it }
    }
    private var next = 0

    /**
     * The next value of the generator whose turn it is, in 1 until 2^31 - 1.
     */
    fun nextInt(): Int {
        val i = next
        next = (next + 1) % states.size
        states[i] = states[i] * MULTIPLIER % MODULUS
        return states[i].toInt()
    }

    /**
     * One byte per step, taken from the generator's high bits.
     */
    fun getByteArray(n: Int): ByteArray = ByteArray(n) { (nextInt() ushr 23).toByte() }

    companion object {
        const val MULTIPLIER = 16807L
        const val MODULUS = 2147483647L
    }
}
