/*
 * Checks that findM3P and findM5P return the expected prime together with a matrix whose
 * multiplicative order is exactly the stated value.
 */
package r3.math

import java.math.BigInteger
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.Test

class MatrixTest {
    /**
     * M^order must equal the identity while M^(order/q) must not, for each prime factor q.
     * Together these prove the order is not a proper divisor. For 124 = 5^3 - 1 = 2·2·31, the
     * powers checked are 62 and 4.
     */
    private fun assertOrder(m: Matrix, n: Int, p: Int, order: Long, primes: List<Long>) {
        val id = Matrix.identity(n, BigInteger.valueOf(p.toLong()))
        assertEquals(n, m.n)
        assertEquals(id, m.pow(BigInteger.valueOf(order)))
        for (q in primes) assertNotEquals(id, m.pow(BigInteger.valueOf(order / q)), "M^(order/$q)")
    }

    @Test
    fun `findM3P finds p 5 with a 3x3 matrix of order 124`() {
        val (p, m) = findM3P(BigInteger.valueOf(7))
        assertEquals(BigInteger.valueOf(5), p)
        assertOrder(m, 3, 5, 124, listOf(2, 31))
    }

    @Test
    fun `findM5P finds p 7 with a 5x5 matrix of order 16806`() {
        val (p, m) = findM5P(BigInteger.valueOf(7))
        assertEquals(BigInteger.valueOf(7), p)
        assertOrder(m, 5, 7, 16806, listOf(2, 3, 2801))
    }
}
