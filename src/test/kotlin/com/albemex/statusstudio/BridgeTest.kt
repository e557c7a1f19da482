/*
 * Drives MainActivity's bridge directly under Robolectric and checks which activities it starts
 * and which events it sends back to the page. answer() plays the part of the other app by taking
 * the latest activity started for a result and returning a result to it. Replies are collected
 * with events(), which reads the JavaScript that the WebView evaluated. Every test except the
 * first calls openPage(), because the first test shows that the bridge does nothing while the page
 * is off the app's own site.
 */
package com.albemex.statusstudio

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.webkit.MimeTypeMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 6 to 10 and 15 to 18: the bridge's gate, ids, pickers, speech, links, clipboard, vibration and exit.
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own activity.
   */
  private val act = launch()

  /**
   * A null data means the picker was cancelled, which is sent as RESULT_CANCELED; anything else is
   * sent as RESULT_OK.
   */
  private fun answer(data: Intent?) {
    val asked = shadowOf(act).nextStartedActivityForResult.intent
    shadowOf(act).receiveResult(asked, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
  }

  /**
   * Off-site, deviceId returns an empty string, and openUrl and the pickers start no activity.
   */
  @Test fun offTheOwnSiteEveryCallDoesNothing() {
    act.openPage("https://elsewhere.example/")
    assertEquals("", act.bridge.deviceId())
    act.bridge.openUrl("https://studio-web.example/help")
    act.bridge.pickAudio("a1")
    assertNull(shadowOf(act).nextStartedActivity)
  }

  /**
   * The id must repeat across calls, and appInfo must report versionCode 1 and versionName "1.0".
   */
  @Test fun deviceIdIsStableAndAppInfoGivesTheVersion() {
    act.openPage()
    val id = act.bridge.deviceId()
    assertTrue(id.startsWith("and-")); assertEquals(id, act.bridge.deviceId())
    val info = JSONObject(act.bridge.appInfo())
    assertEquals(1, info.getInt("versionCode")); assertEquals("1.0", info.getString("versionName"))
  }

  @Test fun pickedMediaIsDescribedOnceForItsRequest() {
    // Registering the mapping lets one.mp4 be classified with kind "video".
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
    act.openPage()
    act.bridge.pickMedia("m1", 10)
    val clip = ClipData.newRawUri("", act.served("one.mp4", ByteArray(1234)))
      .apply { addItem(ClipData.Item(act.served("two.jpg", ByteArray(56)))) }
    // Both clip items come back in clip order, each with the name and size that the provider
    // reports.
    val reply = act.events({ answer(Intent().apply { clipData = clip }) }).single()
    assertEquals("picked", reply.getString("type")); assertEquals("m1", reply.getString("reqId"))
    val items = reply.getJSONArray("items")
    assertEquals(2, items.length())
    val video = items.getJSONObject(0)
    assertEquals("one.mp4", video.getString("name")); assertEquals(1234, video.getLong("size"))
    assertEquals("video", video.getString("kind")); assertEquals("two.jpg", items.getJSONObject(1).getString("name"))
    // A result with no pending request must produce no event; done always returns false, so the
    // helper waits the full 500 ms.
    assertTrue(act.events({ act.bridge.onPicked(listOf(act.served("three.mp4", ByteArray(1)))) }, 500) { false }.isEmpty())
  }

  @Test fun pickedAudioIsASongAndACancelledPickerRepliesWithoutItem() {
    act.openPage()
    act.bridge.pickAudio("a1")
    // A single Uri is passed as the intent's data rather than in a clip.
    val song = act.events({ answer(Intent().setData(act.served("tune.mp3", ByteArray(99)))) }).single()
    assertEquals("audioPicked", song.getString("type")); assertEquals("a1", song.getString("reqId"))
    assertEquals("song", song.getJSONObject("item").getString("kind"))
    act.bridge.pickAudio("a2")
    val none = act.events({ answer(null) }).single()
    assertEquals("a2", none.getString("reqId")); assertFalse(none.has("item"))
  }

  @Test fun speechAsksInTheLanguageAndRepliesWithTheText() {
    act.openPage()
    act.bridge.speech("s1", "hi-IN")
    // The requested language must be passed to the recogniser as EXTRA_LANGUAGE.
    assertEquals("hi-IN", shadowOf(act).peekNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("namaste duniya", "other"))
    val reply = act.events({ answer(said) }).single()
    // Only the first of the recogniser's results is returned as the text.
    assertEquals("speech", reply.getString("type")); assertEquals("namaste duniya", reply.getString("text"))
    assertEquals("s1", reply.getString("reqId"))
  }

  @Test fun linksClipboardVibrationAndExit() {
    act.openPage()
    // The intent: and file: links must start nothing, while the https link opens with ACTION_VIEW.
    act.bridge.openUrl("intent://scan#Intent;scheme=zxing;end")
    act.bridge.openUrl("file:///sdcard/a.mp4")
    assertNull(shadowOf(act).nextStartedActivity)
    act.bridge.openUrl("https://elsewhere.example/terms")
    val view = shadowOf(act).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action); assertEquals("https://elsewhere.example/terms", view.dataString)
    act.bridge.copy("caption text")
    assertEquals("caption text", act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    act.bridge.vibrate(1000)
    // A request for 1000 ms is expected to vibrate for 200 ms.
    assertEquals(200, shadowOf(act.getSystemService(Vibrator::class.java)).milliseconds)
    act.bridge.exitApp()
    // exitApp moves the task to the back instead of finishing the activity.
    assertTrue(shadowOf(act).isTaskMovedToBack); assertFalse(act.isFinishing)
  }
}
