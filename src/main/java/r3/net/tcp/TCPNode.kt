/*
 * Runs a framed block connection over a socket with two threads: a reader decodes TCPBlocks and
 * passes them to the BlockHandler, or to the bridge interceptor for ids at or below -2, and a
 * writer drains a bounded deque of outgoing blocks onto a buffered stream. Every content send
 * funnels into send(header, InputStream), which emits a header block and then 64 KiB data blocks
 * under one random non-negative id, the final one marked last. close runs once: it fires onClose,
 * empties the deque, queues the id -1 sentinel that stops the writer and closes streams and
 * socket. Either thread ending calls close.
 */
package r3.net.tcp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import r3.io.Writable
import r3.io.closeAll
import r3.io.isNormalSocketClose
import r3.io.log
import r3.io.readMaxBytes
import r3.io.serialize
import r3.source.Source
import r3.thread.pthread
import r3.util.srnd

/**
 * With a null socket no streams or threads are created and isClosed depends only on
 * closeRequested.
 */
open class TCPNode protected constructor(
  private val socket: Socket?,
  val blockHandler: BlockHandler,
  open val remoteAddress: InetSocketAddress,
  open val remotePort: Int = remoteAddress.port,
) : Closeable {
  public constructor(
    socket: Socket,
    blockHandler: BlockHandler = SimpleBlockHandler(),
  ) : this(
    socket = socket,
    blockHandler = blockHandler,
    remoteAddress = socket.remoteSocketAddress as InetSocketAddress,
  )

  /**
   * Content arrives as an in-memory byte array through SimpleBlockHandler.
   */
  public constructor(
    socket: Socket,
    contentHandler: (node: TCPNode, header: ByteArray, content: ByteArray) -> Unit,
  ) : this(socket, SimpleBlockHandler(contentHandler = contentHandler))

  /**
   * Content arrives as a File handed over by TCPBlockHandler, which is given tempDir; a header
   * sent alone arrives with a null File.
   */
  public constructor(
    socket: Socket,
    tempDir: File,
    contentHandler: (node: TCPNode, header: ByteArray, content: File?) -> Unit,
  ) : this(socket, TCPBlockHandler(tempDir, contentHandler = contentHandler))

  /**
   * Capacity 100 bounds queued data to about 100 × 64 KiB ≈ 6.4 MB; senders wait when it is full.
   */
  private val outDeque = LinkedBlockingDeque<TCPBlock>(100)

  // Streams exist only when a socket is given
  private val dis = socket?.let {
    DataInputStream(BufferedInputStream(it.getInputStream(), 512 * 1024))
  }
  private val dos = socket?.let {
    DataOutputStream(BufferedOutputStream(it.getOutputStream(), 512 * 1024))
  }

  val connectedAtMs: Long = System.currentTimeMillis()

  // Timestamp of the last received block
  @Volatile
  var lastActivityMs: Long = connectedAtMs
    protected set

  // Timestamp of the last successful socket write (used for stall detection)
  @Volatile
  var lastWriteMs: Long = connectedAtMs
    protected set

  // Streaming transfer tracking
  private val activeSendStreams = AtomicInteger(0)

  /**
   * Set only by close; it makes close idempotent and turns the send overloads into no-ops.
   */
  @Volatile
  protected var closeRequested: Boolean = false

  /**
   * Called on the reader thread for blocks with id <= -2; when null those blocks are dropped.
   */
  @Volatile
  var bridgeBlockInterceptor: ((TCPNode, TCPBlock) -> Unit)? = null

  /**
   * Receives the isTransferring value whenever a send stream starts or ends.
   */
  @Volatile
  var onTransferStateChanged: ((Boolean) -> Unit)? = null

  @Volatile
  var onClose: (() -> Unit)? = null

  /**
   * Active receive streams from blockHandler
   */
  val activeReceiveStreams: Int get() = blockHandler.activeStreamsCount(this)

  /**
   * Active send streams count
   */
  val activeSendStreamsCount: Int get() = activeSendStreams.get()

  /**
   * Check if node is currently sending any stream
   */
  val isSending: Boolean get() = activeSendStreams.get() > 0

  /**
   * Check if node is currently receiving any stream
   */
  val isReceiving: Boolean get() = blockHandler.activeStreamsCount(this) > 0

  /**
   * Check if any transfer is in progress
   */
  val isTransferring: Boolean get() = isSending || isReceiving

  /**
   * Exceptions from the listener are swallowed so they cannot abort a send in progress.
   */
  internal fun notifyTransferState() {
    val flag = isTransferring
    try {
      onTransferStateChanged?.invoke(flag)
    } catch (_: Exception) {
    }
  }

  init {
    // dis and dos are non-null exactly when socket is; checking all three lets them be used
    // without null checks below.
    if (socket != null && dis != null && dos != null) {
      // Disable Nagle's algorithm and enable keep-alive
      try {
        socket.tcpNoDelay = true
        socket.keepAlive = true
      } catch (e: Exception) {
        log("TCPNode: Failed to set socket options: $e")
      }

      pthread {
        try {
          while (!Thread.currentThread().isInterrupted) {
            val block = TCPBlock.read(dis)
            lastActivityMs = System.currentTimeMillis()
            // Ids at or below -2 are kept for bridging; ordinary ids are non-negative and -1 is
            // the writer's stop sentinel.
            if (block.id <= -2L) {
              bridgeBlockInterceptor?.invoke(this, block)
              continue
            }
            blockHandler.handle(this, block)
          }
        } catch (e: Throwable) {
          if (!isNormalSocketClose(e, socket)) {
            log("TCPNode readThread: $e for $this")
          }
        } finally {
          // Any read failure, including the peer closing, tears the node down and wakes the writer
          // through the sentinel.
          close()
        }
      }

      // Writer thread: drain the write deque, flush periodically so intermediate
      // blocks reach the OS before we wait for more data from the deque.
      pthread {
        try {
          var batchStartTime = System.nanoTime()
          var batchBytes = 0L

          while (!Thread.currentThread().isInterrupted) {
            val block = outDeque.take()

            // Check for close signal (id == -1)
            if (block.id == -1L) {
              // Pushes out bytes already written but not yet flushed before the writer exits.
              dos.flush()
              break
            }
            block.write(dos)
            lastWriteMs = System.currentTimeMillis()
            batchBytes += block.data.size

            // Flush when the end-of-stream marker arrives, when the deque drains,
            // or when ~4 MB have been written since the last flush.
            if (outDeque.isEmpty() || block.last || batchBytes >= 4L * 1024 * 1024) {
              dos.flush()

              // Example: 4 MB written in 200 ms gives a 30 ms pause; 400 ms would give 60, capped
              // at 50; 1.2 MB in 20 ms gives 3, raised to 5.
              val elapsedMs = (System.nanoTime() - batchStartTime) / 1_000_000
              // Only sleep after at least 1 MB written over more than 5 ms.
              if (batchBytes >= 1024L * 1024 && elapsedMs > 5) {
                // Pause for ~15% of the write time.
                val pauseMs = (elapsedMs * 0.15).toLong().coerceIn(5L, 50L)
                try {
                  Thread.sleep(pauseMs)
                } catch (_: InterruptedException) {
                  // An interrupt ends the loop, and the finally block then closes the node.
                  break
                }
              }

              // Counters restart after every flush, whether or not the writer slept.
              batchStartTime = System.nanoTime()
              batchBytes = 0L
            }
          }
        } catch (e: Throwable) {
          if (!isNormalSocketClose(e, socket)) {
            log("TCPNode writeThread: $e for $this")
          }
        } finally {
          close()
        }
      }
    }
  }

  /**
   * Send block with header only (no content) under a random id
   */
  fun send(header: ByteArray) {
    if (closeRequested) {
      return
    }
    // Clearing the sign bit keeps ids >= 0, away from the -1 sentinel and the bridge range.
    val id = srnd.nextLong() and 0x7FFFFFFFFFFFFFFFL
    send(TCPBlock(id, header, true))
  }

  /**
   * Send block with header only (no content) under a random id
   * Priority blocks jump to head of queue
   */
  fun sendPriority(header: ByteArray) {
    if (closeRequested) {
      return
    }
    val id = srnd.nextLong() and 0x7FFFFFFFFFFFFFFFL
    sendPriority(TCPBlock(id, header, true))
  }

  /**
   * Send block with header and content streamed from a file.
   * Automatically opens, reads and closes the file.
   */
  fun send(header: ByteArray, file: File) {
    if (closeRequested) {
      return
    }
    // use closes the file even if sending throws.
    file.inputStream().buffered(512 * 1024).use { istream ->
      send(header, istream)
    }
  }

  /**
   * Send block with header and byte array content.
   * Automatically handles chunking via ByteArrayInputStream.
   */
  fun send(header: ByteArray, arr: ByteArray) {
    if (closeRequested) {
      return
    }
    arr.inputStream().use { istream ->
      send(header, istream)
    }
  }

  /**
   * Send block with header and writable content.
   * Automatically serializes the writable and handles chunking.
   */
  fun send(header: ByteArray, writable: Writable) {
    if (closeRequested) {
      return
    }
    // The whole writable is serialized into memory before chunking.
    send(header, writable.serialize())
  }

  /**
   * Send block with header and source content.
   * Automatically creates input stream from source, handles buffering and chunking.
   */
  fun send(header: ByteArray, source: Source) {
    if (closeRequested) {
      return
    }
    source.createInputStream().buffered(512 * 1024).use { istream ->
      send(header, istream)
    }
  }

  /**
   * The header block is not last; the content follows under the same id. If each readMaxBytes call
   * fills the array until the stream ends, 150000 bytes become blocks of 65536, 65536 and 18928,
   * the last one marked last.
   */
  fun send(header: ByteArray, istream: InputStream) {
    if (closeRequested) {
      return
    }
    activeSendStreams.incrementAndGet()
    notifyTransferState()
    try {
      val id = srnd.nextLong() and 0x7FFFFFFFFFFFFFFFL
      val headerBlock = TCPBlock(id, header, false)
      send(headerBlock)

      val arr = ByteArray(65536)
      var read = 0
      var last = false
      // If the node closes mid-stream the loop stops and no last block is sent.
      while (!last && !isClosed()) {
        read = istream.readMaxBytes(arr)
        last = read < arr.size
        // Copying to the read length lets arr be reused while the block waits in the deque.
        val bs = arr.copyOf(read)
        val block = TCPBlock(id, bs, last)
        send(block)
      }
    } finally {
      // Runs even if reading throws, keeping the counter balanced.
      activeSendStreams.decrementAndGet()
      notifyTransferState()
    }
  }

  /**
   * Retries every 200 ms so closing is noticed; if the writer has not written anything for 30 s
   * while the deque stays full, the node is closed.
   */
  open fun send(block: TCPBlock) {
    if (isClosed()) return
    // Timeout-based offer to prevent infinite blocking during shutdown
    while (!isClosed()) {
      if (outDeque.offer(block, 200, TimeUnit.MILLISECONDS)) return
      if (System.currentTimeMillis() - lastWriteMs > 30_000) {
        log("TCPNode: Write queue stalled for >30s on $this, closing connection")
        close()
        return
      }
    }
  }

  /**
   * Same as send but inserts at the head, ahead of queued blocks.
   */
  open fun sendPriority(block: TCPBlock) {
    if (isClosed()) return
    // Timeout-based offer to prevent infinite blocking during shutdown
    while (!isClosed()) {
      if (outDeque.offerFirst(block, 200, TimeUnit.MILLISECONDS)) return
      if (System.currentTimeMillis() - lastWriteMs > 30_000) {
        log("TCPNode: Priority write queue stalled for >30s on $this, closing connection")
        close()
        return
      }
    }
  }

  fun offerBridgeBlock(block: TCPBlock, priority: Boolean, timeoutMs: Long = 5000L): Boolean {
    if (isClosed()) return false
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!isClosed()) {
      // Each wait is capped at 200 ms so closing is rechecked, and kept at least 1 ms; with the
      // default 5000 ms the loop makes about 25 tries before returning false.
      val wait = (deadline - System.currentTimeMillis()).coerceIn(1L, 200L)
      val offered = if (priority) {
        outDeque.offerFirst(block, wait, TimeUnit.MILLISECONDS)
      } else {
        outDeque.offer(block, wait, TimeUnit.MILLISECONDS)
      }
      // Unlike send, a timeout returns false and leaves the node open.
      if (offered) return true
      if (System.currentTimeMillis() >= deadline) return false
    }
    return false
  }

  open fun forceClose() {
    // Neither sets closeRequested nor queues the sentinel; closing the socket makes the reader
    // fail, and its finally block calls close.
    blockHandler.onNodeClosed(this)
    if (socket != null && dos != null && dis != null) {
      arrayOf(dos, dis, socket).closeAll()
    }
  }

  override fun close() {
    if (closeRequested) {
      return
    }
    closeRequested = true

    // Invoke close callback before clearing
    val cb = onClose
    // Cleared before invoking so the callback can run only once.
    onClose = null
    try {
      cb?.invoke()
    } catch (_: Exception) {
    }

    // Clear queue and send close signal to stop writer thread
    outDeque.clear()
    outDeque.offer(TCPBlock(-1L, ByteArray(0), true))

    forceClose()
  }

  open fun isClosed(): Boolean {
    // Without a socket only closeRequested decides.
    val s = socket ?: return closeRequested
    return closeRequested || s.isClosed || !s.isConnected || s.isInputShutdown || s.isOutputShutdown
  }

  override fun toString(): String {
    return "Node ${remoteAddress.address.hostAddress}:$remotePort"
  }
}
