/*
 * Uploads files through bridge.upload and bridge.cancelUpload to a local HTTPS server that stores
 * each PUT body under folder.root. The tests then check the result and progress events, the stored
 * bytes, the notification text, and that UploadService was started and later stopped.
 */
package com.albemex.statusstudio

import android.app.NotificationManager
import android.app.Notification
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.VideoHost

// Jobs 11 and 12: Bridge.upload and Bridge.cancelUpload, sent to the video host's stand-in.
@RunWith(RobolectricTestRunner::class)
class UploadTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var host: VideoHost
  private lateinit var act: MainActivity

  /**
   * Each test gets its own server over its own temporary folder, and stop() closes the server
   * afterwards.
   */
  @Before fun start() { host = VideoHost(folder.root); act = launch(); act.openPage() }
  @After fun stop() = host.close()

  // The spec entry that sends a file which the app serves to url.
  private fun file(id: String, bytes: ByteArray, url: String = "https://videos.studio-host.example/up/$id") =
    JSONObject().put("fileId", id).put("uri", act.served(id, bytes).toString()).put("url", url)

  /**
   * Waits until exactly n "uploaded" events have arrived.
   */
  private fun uploaded(action: () -> Unit, n: Int) =
    act.events(action) { e -> e.count { it.getString("type") == "uploaded" } == n }
  private fun spec(jobId: String, vararg files: JSONObject) =
    JSONObject().put("jobId", jobId).put("files", JSONArray(files.toList())).toString()

  @Test fun sendsEachFileWithProgressAndStopsTheService() {
    // 300,000 bytes span five 64 KiB chunks, so progress is reported more than once, and the
    // repeating 0–250 pattern shows if chunks are reordered.
    val video = ByteArray(300_000) { (it % 251).toByte() }
    val events = uploaded({ act.bridge.upload(spec("j1", file("a.mp4", video), file("b.jpg", byteArrayOf(1, 2, 3)))) }, 2)
    assertTrue(events.filter { it.getString("type") == "uploaded" }.all { it.getBoolean("ok") })
    assertArrayEquals(video, File(folder.root, "up/a.mp4").readBytes())
    assertArrayEquals(byteArrayOf(1, 2, 3), File(folder.root, "up/b.jpg").readBytes())
    val last = events.last { it.getString("type") == "uploadProgress" && it.getString("fileId") == "a.mp4" }
    assertEquals(300_000, last.getLong("sent")); assertEquals(300_000, last.getLong("size"))
    val shown = shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.last()
    assertEquals("Uploading 2 of 2", shown.extras.getString(Notification.EXTRA_TEXT))
    val app = shadowOf(act.application)
    assertEquals(UploadService::class.java.name, app.nextStartedService.component!!.className)
    // The worker stops the service just after its last result.
    var stopped = app.nextStoppedService
    // Polls for up to 1000 × 5 ms = 5 s, because the stop comes from the worker thread.
    for (i in 0 until 1000) if (stopped == null) { Thread.sleep(5); stopped = app.nextStoppedService }
    assertEquals(UploadService::class.java.name, stopped!!.component!!.className)
  }

  @Test fun cancelledAndFailedFilesAreReportedAndTheRestStillGo() {
    // big.mp4's 2,000,000 bytes keep the worker busy, so gone.mp4 is still queued when it is
    // cancelled, and lost.mp4's different host makes its upload fail.
    val files = arrayOf(file("big.mp4", ByteArray(2_000_000)), file("gone.mp4", ByteArray(10)),
      file("lost.mp4", ByteArray(10), "https://nowhere.studio-host.example/lost.mp4"), file("last.mp4", byteArrayOf(9)))
    val results = uploaded({
      act.bridge.upload(spec("j2", *files))
      // An unknown file id sends no event, so the wait for four results is not thrown off.
      act.bridge.cancelUpload("j2", "no-such-file")
      act.bridge.cancelUpload("j2", "gone.mp4")
    }, 4).filter { it.getString("type") == "uploaded" }.associateBy { it.getString("fileId") }
    assertEquals("Cancelled", results.getValue("gone.mp4").getString("error"))
    // A file cancelled while still queued never reaches the server.
    assertFalse(File(folder.root, "up/gone.mp4").exists())
    assertFalse(results.getValue("lost.mp4").getBoolean("ok"))
    assertTrue(results.getValue("lost.mp4").getString("error").startsWith("Could not upload: "))
    assertTrue(results.getValue("last.mp4").getBoolean("ok"))
    assertArrayEquals(byteArrayOf(9), File(folder.root, "up/last.mp4").readBytes())
  }
}
