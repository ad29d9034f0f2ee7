/*
 * Orders files by name with runs of digits compared as numbers, so "2.jpg" comes before "10.jpg";
 * other runs compare as text, and equal runs fall back to the plain name order.
 */
package r3.io

import java.io.File
import java.math.BigInteger

class NaturalFileComparator : Comparator<File> {
	private val runs = Regex("\\d+|\\D+")

	override fun compare(a: File, b: File): Int {
		val ra = runs.findAll(a.name).map { it.value }.toList()
		val rb = runs.findAll(b.name).map { it.value }.toList()
		for (i in 0 until minOf(ra.size, rb.size)) {
			val x = ra[i]
			val y = rb[i]
			val c = if (x[0] in '0'..'9' && y[0] in '0'..'9') BigInteger(x).compareTo(BigInteger(y)) else x.compareTo(y)
			if (c != 0) return c
		}
		return if (ra.size != rb.size) ra.size - rb.size else a.name.compareTo(b.name)
	}
}
