/*
 * Fetches a rendered clip from a local HTTPS server over folder.root and checks both paths that
 * use it. saveVideo writes the clip into MediaStore, and shareVideo hands it out through the app's
 * FileProvider in a chooser. Each reply comes back as a JSON event with the caller's reqId and an
 * ok flag.
 */
package com.albemex.statusstudio

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.VideoHost

// Jobs 13 and 14: rendered videos fetched from the video host's stand-in, saved to the gallery or shared.
@RunWith(RobolectricTestRunner::class)
class VideoTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var host: VideoHost
  private lateinit var act: MainActivity
  /**
   * The repeating pattern makes a truncated or reordered copy fail the byte comparison.
   */
  private val clip = ByteArray(100_000) { (it % 13).toByte() }
  private val url = "https://videos.studio-host.example/renders/clip.mp4"

  @Before fun start() {
    // The file must exist under renders/clip.mp4 before the server starts, because GET serves the
    // request path under folder.root.
    File(folder.root, "renders").mkdirs(); File(folder.root, "renders/clip.mp4").writeBytes(clip)
    host = VideoHost(folder.root); act = launch(); act.openPage()
  }
  @After fun stop() = host.close()

  @Test fun savesToTheGalleryOnlyFromTheVideoHost() {
    val resolver = shadowOf(act.contentResolver)
    val entry = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
    val written = ByteArrayOutputStream()
    // Captures whatever the app writes to the MediaStore entry that the test expects its insert to
    // return.
    resolver.registerOutputStream(entry, written)
    val reply = act.events({ act.bridge.saveVideo("s1", JSONObject().put("url", url).put("name", "clip.mp4").toString()) }).single()
    assertEquals("saved", reply.getString("type")); assertEquals("s1", reply.getString("reqId"))
    assertTrue(reply.getBoolean("ok"))
    assertArrayEquals(clip, written.toByteArray())
    val insert = resolver.insertStatements.single().contentValues
    // The video must be inserted under Movies/Status Studio.
    assertEquals("Movies/Status Studio", insert.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
    val update = resolver.updateStatements.single()
    // After writing, one update must clear IS_PENDING to 0 on that same entry.
    assertEquals(entry, update.uri); assertEquals(0, update.contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))

    // The host here only begins with the video host's name, so this link must be refused with "bad
    // link".
    val bad = act.events({ act.bridge.saveVideo("s2", JSONObject().put("url", "https://videos.studio-host.example.other/clip.mp4").toString()) }).single()
    assertEquals(false, bad.getBoolean("ok")); assertEquals("Could not save: bad link", bad.getString("error"))
  }

  @Test fun sharesThroughTheFileProviderAndToWhatsApp() {
    val spec = JSONObject().put("url", url).put("name", "clip.mp4").put("caption", "New status")
    val reply = act.events({ act.bridge.shareVideo("h1", spec.toString()) }).single()
    assertEquals("shared", reply.getString("type")); assertTrue(reply.getBoolean("ok"))
    val chooser = shadowOf(act).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser wraps an ACTION_SEND intent whose stream is a FileProvider Uri named after the
    // spec's name.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("com.albemex.statusstudio.files", stream.authority); assertEquals("clip.mp4", stream.lastPathSegment)
    assertArrayEquals(clip, act.contentResolver.openInputStream(stream)!!.readBytes())
    // The caption is passed as EXTRA_TEXT.
    assertEquals("New status", send.getStringExtra(Intent.EXTRA_TEXT))

    assertTrue(act.events({ act.bridge.shareVideo("h2", spec.put("whatsapp", true).toString()) }).single().getBoolean("ok"))
    // The whatsapp flag makes the started intent target that package.
    assertEquals("com.whatsapp", shadowOf(act).nextStartedActivity.`package`)

    // Another video shared under the same name is fetched, not taken from the first one's file.
    val other = ByteArray(5_000) { 7 }; File(folder.root, "renders/other.mp4").writeBytes(other)
    // The name stays clip.mp4 while the url changes, so the shared bytes must come from the new
    // download.
    act.events({ act.bridge.shareVideo("h3", spec.put("url", url.replace("clip", "other")).toString()) })
    val next = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertArrayEquals(other, act.contentResolver.openInputStream(next)!!.readBytes())
  }
}
