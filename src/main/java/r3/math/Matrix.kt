/*
 * Both functions walk candidates downward from a start value and return the first prime p whose
 * companion values x and y also pass primality tests, paired with a matrix built from 2, x and y.
 * Each candidate gets a cheap certainty-10 screen before the certainty-100 checks run. The loop
 * exits only on success.
 */
package r3.math

import java.math.BigInteger

import r3.util.srnd

/**
 * Steps down from [startPrime] by two until it finds a prime p for which
 * x = p^2 + p + 1 and y = (p - 1) / 2 are prime as well, then returns p
 * together with the maximal matrix built from the factors 2, x and y.
 */
fun findM3P(startPrime: BigInteger) : Pair<BigInteger, Matrix>{
    var p : BigInteger = startPrime
    while (true){
        // p keeps the parity of startPrime, so an even start other than 2 never yields a prime
        // here.
        if(p.isProbablePrime(10)){
            val x : BigInteger = p.pow(2) + p + ONE
            val y : BigInteger  = (p - ONE)/TWO
            // Short-circuit order runs the certainty-10 tests first, so most failing candidates
            // skip the costlier certainty-100 work. Example: starting at 7, x = 57 = 3·19 fails;
            // at 5, x = 31 and y = 2 pass, so 5 is returned.
            if (x.isProbablePrime(10) && y.isProbablePrime(10)
                && p.isProbablePrime(100)
                && x.isProbablePrime(100) && y.isProbablePrime(100)
            ) {
                val factors : Array<BigInteger> = arrayOf(TWO, x, y)
                val m : Matrix = Matrix.getMaximal(3, p, factors)
                return(Pair(p, m))
            }
        }
        p -= TWO
    }
}

/**
 * Steps down from [startPrime] by two until it finds a prime p for which
 * x = p^4 + p^3 + p^2 + p + 1 and y = (p - 1) / 2 are prime as well, then returns p
 * together with the maximal matrix built from the factors 2, x and y.
 */
fun findM5P(startPrime: BigInteger) : Pair<BigInteger, Matrix>{
    var p : BigInteger = startPrime
    while (true){
        if(p.isProbablePrime(10)){
            val x : BigInteger = p.pow(4) + p.pow(3) + p.pow(2) + p + ONE
            val y : BigInteger  = (p - ONE)/TWO
            // This uses the same two-stage screening as findM3P, with x being the degree-four sum
            // instead of p^2 + p + 1.
            if (x.isProbablePrime(10) && y.isProbablePrime(10)
                && p.isProbablePrime(100)
                && x.isProbablePrime(100) && y.isProbablePrime(100)
            ) {
                val factors : Array<BigInteger> = arrayOf(TWO, x, y)
                val m : Matrix = Matrix.getMaximal(5, p, factors)
                return(Pair(p, m))
            }
        }
        p -= TWO
    }
}

/**
 * An n×n matrix over Z_p, equal by its entries, with the product and power that getMaximal needs.
 */
data class Matrix(val p: BigInteger, val rows: List<List<BigInteger>>) {
    val n: Int
        get() = rows.size

    operator fun times(other: Matrix): Matrix = Matrix(p, List(n) { i ->
        List(n) { j -> (0 until n).fold(BigInteger.ZERO) { sum, k -> sum + rows[i][k] * other.rows[k][j] }.mod(p) }
    })

    // Square and multiply, from the highest bit of e down.
    fun pow(e: BigInteger): Matrix {
        var result = identity(n, p)
        for (i in e.bitLength() - 1 downTo 0) {
            result *= result
            if (e.testBit(i)) result *= this
        }
        return result
    }

    companion object {
        fun identity(n: Int, p: BigInteger) = Matrix(p, List(n) { i -> List(n) { j -> if (i == j) ONE else BigInteger.ZERO } })

        /**
         * Draws random n×n matrices over Z_p until one has order p^n - 1, the largest that an
         * invertible n×n matrix can have: M^(p^n - 1) = I and M^((p^n - 1)/q) != I for each prime
         * q of p^n - 1, which factors must list.
         */
        fun getMaximal(n: Int, p: BigInteger, factors: Array<BigInteger>): Matrix {
            val order = p.pow(n) - ONE
            val id = identity(n, p)
            while (true) {
                val m = Matrix(p, List(n) { List(n) { BigInteger(p.bitLength() + 64, srnd).mod(p) } })
                if (m.pow(order) == id && factors.all { m.pow(order / it) != id }) return m
            }
        }
    }
}
