@file:JvmName("NetKt")

package r3.net

import java.net.InetSocketAddress

/**
 * Orders by the address bytes, unsigned and shorter (IPv4) first, then by port.
 */
fun InetSocketAddress.compare(other: InetSocketAddress): Int {
    val a = address.address
    val b = other.address.address
    if (a.size != b.size) return a.size - b.size
    for (i in a.indices) {
        val c = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
        if (c != 0) return c
    }
    return port.compareTo(other.port)
}
