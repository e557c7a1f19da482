/*
 * Helpers shared by the Robolectric tests: launch builds MainActivity through its full lifecycle,
 * served writes a file that the app's FileProvider can serve, openPage tells the activity that a
 * page started loading, and events collects the JSON events that the activity passes to the page's
 * window.__ssEvent.
 */
package com.albemex.statusstudio

import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// MainActivity as Android starts it from the manifest, with the test playing the page's part.
fun launch(): MainActivity {
  // FileProvider keeps its roots per authority in a static map, while each test gets a new cacheDir.
  FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
  // setup() takes the activity through create, start and resume.
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

// A file in cacheDir/share, as the app's own FileProvider serves it.
fun MainActivity.served(name: String, bytes: ByteArray): Uri = FileProvider.getUriForFile(this,
  "com.albemex.statusstudio.files", File(cacheDir, "share/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })

fun MainActivity.openPage(url: String = "https://studio-web.example/app/") =
  shadowOf(web).webViewClient.onPageStarted(web, url, null)

// Every event that reaches the page's window.__ssEvent from action() on, until done() holds or millis pass.
fun MainActivity.events(action: () -> Unit, millis: Long = 10_000, done: (List<JSONObject>) -> Boolean = { it.isNotEmpty() }): List<JSONObject> {
  val seen = ArrayList<JSONObject>()
  val looper = shadowOf(Looper.getMainLooper())
  // Taken before action() runs, so a script that was already evaluated is not counted.
  var last = shadowOf(web).lastEvaluatedJavascript
  action()
  val end = System.currentTimeMillis() + millis
  while (true) {
    val js = shadowOf(web).lastEvaluatedJavascript
    if (js !== last && js.startsWith("window.__ssEvent&&window.__ssEvent(\""))
      // The argument is a JSON string literal, which is decoded first and then parsed as the event
      // object.
      seen.add(JSONObject(JSONTokener(js.substringAfter("__ssEvent(").dropLast(1)).nextValue() as String))
    last = js
    if (done(seen) || System.currentTimeMillis() > end) return seen
    // Main-looper tasks run one at a time, so results posted from background threads get
    // delivered; when the looper is idle, a 5 ms sleep gives those threads time.
    if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
  }
}
