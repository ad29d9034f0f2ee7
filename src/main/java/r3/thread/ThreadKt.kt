@file:JvmName("ThreadKt")

package r3.thread

import kotlin.concurrent.thread

/**
 * Starts block on a new daemon thread.
 */
fun pthread(block: () -> Unit): Thread = thread(isDaemon = true, block = block)
