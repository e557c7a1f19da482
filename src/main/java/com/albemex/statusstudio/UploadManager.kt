/*
 * Queues files from a JSON spec and uploads them one after another on a single IO-dispatched
 * worker coroutine, each streamed from its content Uri as the body of an HTTP PUT. enqueue adds
 * items under the object's lock and, when nothing is running, starts UploadService and launches
 * the worker. work takes one item at a time, passes the running counts to the service, sends the
 * item and reports its result, then stops the service once the queue is empty. cancel either
 * removes a queued item or flags the item in flight, and send checks that flag before each chunk.
 */
package com.albemex.statusstudio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// Background uploads: files are queued across jobs and sent one at a time, in order, each as the
// body of an HTTP PUT to its url, while UploadService keeps the app alive.
object UploadManager {
  // Receives every event; while it is null events are dropped and uploads go on.
  @Volatile var listener: ((JSONObject) -> Unit)? = null

  /**
   * One file of one job; the jobId and fileId pair identifies it to cancel and in every event.
   */
  private class Item(val jobId: String, val fileId: String, val uri: Uri, val url: String)

  /**
   * The SupervisorJob keeps one worker's failure from cancelling the scope, so later launches
   * still run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Guarded by this object: the queue, the file being sent and the counts of the current busy run.
  private val queue = ArrayDeque<Item>()
  /**
   * Set by the enqueue that launches a worker and cleared by that worker under the same lock, so
   * only one worker runs at a time.
   */
  private var busy = false
  private var current: Item? = null
  /**
   * Volatile because cancel writes it from the caller's thread while send polls it on the worker
   * thread without the lock.
   */
  @Volatile private var currentCancelled = false
  /**
   * started counts items taken in this busy run and total counts items enqueued in it, less queued
   * ones cancelled; both return to 0 when the queue drains, so a run of two files reports 1 of 2,
   * then 2 of 2.
   */
  private var started = 0
  private var total = 0

  /**
   * getString and getJSONArray throw JSONException when jobId, files or a key in an entry is
   * missing.
   */
  fun enqueue(ctx: Context, spec: JSONObject) {
    val jobId = spec.getString("jobId")
    val files = spec.getJSONArray("files")
    synchronized(this) {
      for (i in 0 until files.length()) {
        val f = files.getJSONObject(i)
        queue.add(Item(jobId, f.getString("fileId"), Uri.parse(f.getString("uri")), f.getString("url")))
      }
      total += files.length()
      // Work starting from idle starts the service and the one worker; otherwise that worker
      // picks the new files up.
      if (!busy) {
        busy = true
        ctx.startForegroundService(Intent(ctx, UploadService::class.java))
        scope.launch { work(ctx) }
      }
    }
  }

  /**
   * Only the first item matching both ids is affected, and an unknown pair gives no event. The
   * return inside synchronized, which is inline, leaves cancel itself.
   */
  fun cancel(jobId: String, fileId: String) {
    val dropped = synchronized(this) {
      val cur = current
      // The file being sent stops at its next chunk, and its worker reports it.
      if (cur != null && cur.jobId == jobId && cur.fileId == fileId) { currentCancelled = true; return }
      queue.firstOrNull { it.jobId == jobId && it.fileId == fileId }?.also { queue.remove(it); total-- }
    } ?: return
    // Called outside the lock, so the listener never runs while the queue is held.
    result(dropped, "Cancelled")
  }

  private fun work(ctx: Context) {
    while (true) {
      val item = synchronized(this) {
        val next = queue.removeFirstOrNull()
        // Setting current and clearing the flag in the same lock as the pop keeps a cancel of the
        // previous item from reaching the next one.
        current = next; currentCancelled = false
        // busy is cleared under the same lock that enqueue uses, so new files either land in the
        // queue before this check or meet busy == false and launch a fresh worker.
        if (next == null) { busy = false; started = 0; total = 0; UploadService.stop(ctx) } else started++
        next
      } ?: return
      UploadService.update(ctx, started, total)
      // A failed file is reported and the ones after it still go.
      val error = try { send(ctx, item); null } catch (e: Exception) {
        // A cancelled item reports "Cancelled" whatever exception ended it, and an exception with
        // a null message reads "Could not upload: error".
        if (currentCancelled) "Cancelled" else "Could not upload: " + (e.message ?: "error")
      }
      result(item, error)
    }
  }

  private fun send(ctx: Context, item: Item) {
    val cr = ctx.contentResolver
    // Stays -1 when the provider returns no row or a null SIZE.
    var size = -1L
    cr.query(item.uri, arrayOf(OpenableColumns.SIZE), null, null, null)
      ?.use { if (it.moveToFirst() && !it.isNull(0)) size = it.getLong(0) }
    // 20 s to connect, 60 s allowed between reads, as for downloads.
    val c = (URL(item.url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 20000; readTimeout = 60000
      requestMethod = "PUT"; doOutput = true
      cr.getType(item.uri)?.let { setRequestProperty("Content-Type", it) }
      // Streamed, not buffered whole, so progress follows the bytes on the wire.
      if (size >= 0) setFixedLengthStreamingMode(size) else setChunkedStreamingMode(65536)
    }
    try {
      // A null stream throws NullPointerException here, which work reports as "Could not upload:
      // …".
      cr.openInputStream(item.uri)!!.use { input ->
        c.outputStream.use { out ->
          val buf = ByteArray(65536)
          var sent = 0L
          var percent = -1L
          while (true) {
            // Checked once per 64 KiB chunk, so a cancel takes effect within one chunk; the throw
            // still closes both streams and disconnects.
            if (currentCancelled) throw Exception("Cancelled")
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n); sent += n
            // At most once per whole percent when the size is known, else once per chunk.
            if (size > 0 && sent * 100 / size == percent) continue
            if (size > 0) percent = sent * 100 / size
            emit(JSONObject().put("type", "uploadProgress").put("jobId", item.jobId)
              .put("fileId", item.fileId).put("sent", sent).put("size", size))
          }
        }
      }
      // The status is read only after the whole body has been written, so a 404 becomes "server
      // said 404".
      if (c.responseCode !in 200..299) throw Exception("server said ${c.responseCode}")
    } finally { c.disconnect() }
  }

  /**
   * ok is true with no error key, or false with the error text.
   */
  private fun result(item: Item, error: String?) {
    val o = JSONObject().put("type", "uploaded").put("jobId", item.jobId).put("fileId", item.fileId)
      .put("ok", error == null)
    emit(if (error == null) o else o.put("error", error))
  }

  /**
   * Runs the listener on the caller's thread, which is the worker or the thread that called
   * cancel.
   */
  private fun emit(o: JSONObject) { listener?.invoke(o) }
}
