/*
 * Tests DirectoryWatcher against a temporary folder and checks NaturalFileComparator on its own. A
 * watcher polls every 50 ms on a daemon thread and records each file name it hands to the handler.
 * The test then adds a file, changes another and forces one more sweep, and checks the full list
 * of handled names. Closing the watcher must stop its thread.
 */
package r3.io

import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.net.tcp.waitFor

class DirectoryWatcherTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the watcher hands new and changed files to handle once each, in natural order`() {
        val root = dir.toFile()
        // Only 2.txt and 10.txt reach the handler on the first sweep: skip.log is dropped by the
        // filter, and the expected list shows that the other names are passed over as well.
        for (name in listOf("10.txt", "2.txt", ".hidden", "_draft.txt", "a.tmp", "b.PART", "skip.log")) File(root, name).writeText(name)
        val handled = CopyOnWriteArrayList<String>()
        val watcher = DirectoryWatcher(root, pollIntervalMs = 50, isDaemon = true, filter = { !it.name.endsWith(".log") }) { handled += it.name }

        waitFor("the first sweep") { handled.size >= 2 }
        // The content is written under a .tmp name and then renamed. The final list shows that
        // 3.txt.tmp is never handed over.
        File(root, "3.txt.tmp").apply { writeText("new") }.renameTo(File(root, "3.txt"))
        waitFor("the new file") { "3.txt" in handled }
        // Moving the modification time 10 s forward makes 2.txt count as changed, so it is handled
        // a second time.
        File(root, "2.txt").setLastModified(File(root, "2.txt").lastModified() + 10_000)
        waitFor("the changed file") { handled.size >= 4 }
        // A forced sweep followed by a pause, with nothing new in the folder, must add no entry to
        // the list.
        watcher.sweep()
        Thread.sleep(200)

        // 2.txt comes before 10.txt because of natural order; plain string order would put it
        // after.
        assertEquals(listOf("2.txt", "10.txt", "3.txt", "2.txt"), handled)
        watcher.close()
        watcher.watchThread.join(5_000)
        assertFalse(watcher.watchThread.isAlive)
        assertFalse(watcher.running)
    }

    @Test
    fun `natural order takes only ASCII digit runs as numbers`() {
        val names = listOf("１２.jpg", "10.jpg", "٣x.jpg", "3.jpg")
        assertEquals(listOf("3.jpg", "10.jpg", "٣x.jpg", "１２.jpg"), names.map(::File).sortedWith(NaturalFileComparator()).map { it.name })
    }
}
