/*
 * Runs a thread that calls sweep once at the start and again after each wait. A wait is a
 * WatchService poll, or a plain sleep if registration fails. Events only wake the thread early,
 * since sweep itself rescans the whole directory and hands new or changed files to handle in
 * sorted order. Because sweep is synchronized, outside calls and the thread never touch seen at
 * once. close stops the loop.
 */
package r3.io

import java.io.Closeable
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Watches [dir] for new/modified files and invokes [handle] for each candidate file.
 * If a WatchService is available, it is polled with [pollIntervalMs] as the timeout;
 * otherwise, the watcher sleeps for [pollIntervalMs] between iterations.
 *
 * @param pollIntervalMs If a WatchService is used, it's used as the WatchService poll timeout; otherwise, this is the sleep interval.
 * @param isDaemon controls whether the background thread is a daemon.
 * @param filter predicate to select files; default accepts all.
 * @param handle called for each file that passes [filter].
 */
@Suppress("CanBeVal")
class DirectoryWatcher(
	val dir: File,
	val pollIntervalMs: Long = 5_000,
	val isDaemon: Boolean = false,
	val filter: (File) -> Boolean = { true },
	val handle: (File) -> Unit,
) : Closeable {
	@Volatile var running = true
		private set
	// Maps each absolute path to the lastModified value last handled, so a file is handled again
	// only when that value changes.
	private val seen = HashMap<String, Long>()
	private val comparator = NaturalFileComparator()
	private var watchService: WatchService? = null
	
	val watchThread = thread(
		start = true,
		isDaemon = isDaemon,
		name = "DirectoryWatcher-${dir.name}"
	) {
		if ( !dir.exists() ) dir.mkdirs()
		val ws = try {
			FileSystems.getDefault().newWatchService().also {
				dir.toPath().register(
					it,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY
				)
			}
		} catch ( e: Exception ) {
			log("DirectoryWatcher: WatchService unavailable for $dir, falling back to polling: ${e.message}")
			null
		}
		// Stored so that close, on another thread, can close the service and end a blocked poll
		// with ClosedWatchServiceException.
		watchService = ws
		try {
			// initial pass
			sweep()
			while ( running && !Thread.currentThread().isInterrupted ) {
				try {
					if ( ws != null) {
						// WatchService mode: wait for events with a timeout, then sweep
						val key = ws.poll(pollIntervalMs, TimeUnit.MILLISECONDS)
						if ( key != null) {
							// Consume all events in this key; ignore their contents
							key.pollEvents()
							// Without reset the key would not be signalled again, and later polls
							// would just time out.
							key.reset()
						}
					} else {
						// Polling mode
						Thread.sleep(pollIntervalMs)
					}
				} catch ( _: InterruptedException ) {
					Thread.currentThread().interrupt()
					break
				} catch ( _: ClosedWatchServiceException ) {
					break
				}
				if ( running ) sweep()
			}
		} finally {
			runCatching { ws?.close() }
		}
	}
	
	@Synchronized
	fun sweep() {
		val list = dir.listFiles() ?: return
		// purge removed files to avoid unbounded growth and re-handling on recreate
		val currentSet = HashSet<String>(list.size)
		list.forEach { currentSet += it.absolutePath }
		// Drops entries for files no longer listed, so a file deleted and recreated with the same
		// timestamp is handled again.
		seen.keys.retainAll(currentSet)

		// If running is cleared partway through, the rest of the pass is abandoned.
		list.sortedWith(comparator).forEach { f ->
			if ( !running ) return
			if ( !f.exists() ) return@forEach
			if ( isIgnoredTempOrHidden(f) ) return@forEach
			val key = f.absolutePath
			val lm = f.lastModified()
			// An unchanged timestamp means the file was already handled; since seen is set before
			// handle runs, a failing handle still counts.
			if ( seen[key] == lm ) return@forEach
			val ok = try {
				filter(f)
			} catch (e: Exception) {
				log("DirectoryWatcher filter error for $f: ${e.message}")
				false
			}
			if ( ok ) {
				// Mark as seen only when we intend to handle, so temps aren't consumed.
				seen[key] = lm
				try {
					handle(f)
				} catch ( e: Exception ) {
					log("DirectoryWatcher handle error for $f: ${e.message}")
				}
			}
		}
	}
	
	// Skipped names are never recorded in seen, so they are checked again on every sweep until
	// renamed.
	private fun isIgnoredTempOrHidden(f: File): Boolean {
		val n = f.name
		return (
			f.isHidden ||
			n.startsWith(".") ||
			n.startsWith("_") ||
			n.endsWith(".tmp", ignoreCase = true) ||
			n.endsWith(".part", ignoreCase = true)
		)
	}
	
	override fun close() {
		running = false
		runCatching { watchService?.close() }
		watchThread.interrupt()
	}
}
