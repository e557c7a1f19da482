/*
 * Exposes native phone features to the JavaScript of the app's WebView, and sends results back to
 * the page as events. Every entry point first checks that the WebView's page host equals the app's
 * own host, and does nothing otherwise. Picker and speech calls store the caller's request id,
 * start an activity, and later answer from onPicked, onAudio or onSpeech. Save and share download
 * a finished render on an IO coroutine and answer the same way. All answers go through emit, which
 * runs script on the UI thread.
 */
package com.albemex.statusstudio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Size
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** JavaScript ↔ native. requestId replies for pickers, speech and video save/share; fire-and-forget for the rest. */
class Bridge(private val act: MainActivity) {

    // Only one pending request of each kind is tracked at a time.
    @Volatile private var mediaReq: String? = null
    @Volatile private var audioReq: String? = null
    @Volatile private var speechReq: String? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs on this scope, and
     * Dispatchers.IO keeps file and network work off the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── security gate ────────────────────────────────────────────────────────
    // Bridge methods only act while the WebView shows a page on our own host.
    private fun ours(): Boolean = act.pageHost == act.baseHost

    // ── native → web events ──────────────────────────────────────────────────
    fun emit(o: JSONObject) {
        // quote turns the serialized JSON into a quoted JavaScript string literal, so the page
        // handler receives text and must parse it itself.
        val js = JSONObject.quote(o.toString())
        // evaluateJavascript must run on the UI thread. ours() is checked again there because the
        // page may have navigated since the event was built.
        act.runOnUiThread {
            // Never execute script into a navigation that isn't ours.
            if (ours()) act.web.evaluateJavascript("window.__ssEvent&&window.__ssEvent($js)", null)
        }
    }
    /**
     * reqId is added to the caller's own object, so the page can match this event to the call that
     * started it.
     */
    private fun reply(reqId: String, o: JSONObject) = emit(o.put("reqId", reqId))

    // ── web → native ─────────────────────────────────────────────────────────

    @JavascriptInterface
    fun deviceId(): String {
        // A foreign page gets an empty string rather than the id.
        if (!ours()) return ""
        return App.deviceId(act)
    }

    /**
     * Returns fixed values, e.g. {"versionCode":1,"versionName":"1.0"}.
     */
    @JavascriptInterface
    fun appInfo(): String = JSONObject().put("versionCode", 1)
        .put("versionName", "1.0").toString()

    /** Open the gallery / file picker for videos & photos. */
    @JavascriptInterface
    fun pickMedia(reqId: String, max: Int) {
        if (!ours()) return
        // The id is stored before the picker opens. A second call before a result arrives
        // overwrites it, so only the latest request is answered.
        mediaReq = reqId
        act.runOnUiThread { act.launchPicker() }
    }
    fun onPicked(uris: List<Uri>) {
        // The id is cleared before the work starts, so a repeated callback with no new request is
        // ignored.
        val req = mediaReq ?: return
        mediaReq = null
        scope.launch {
            val arr = JSONArray()
            // A URI that describe cannot read is skipped, so items may be shorter than uris. An
            // empty list still replies, with items [].
            for (u in uris) try { arr.put(describe(u)) } catch (_: Exception) { }
            reply(req, JSONObject().put("type", "picked").put("items", arr))
        }
    }
    /**
     * Builds one item from the content resolver: MIME type, display name, size and kind. Videos
     * also get durationMs, and any readable item gets a 240x320 JPEG thumbnail as a data URL. A
     * failed duration or thumbnail only leaves that key out, but a failed query throws to the
     * caller.
     */
    private fun describe(u: Uri): JSONObject {
        val cr = act.contentResolver
        val mime = cr.getType(u) ?: ""
        var name = ""; var size = 0L
        // Indexes 0 and 1 follow the projection order. A null size leaves 0, and no row leaves
        // name "" and size 0.
        cr.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) { name = it.getString(0) ?: ""; if (!it.isNull(1)) size = it.getLong(1) } }
        // Anything not starting with "video" counts as a photo, including an empty MIME type, e.g.
        // "" gives "photo".
        val kind = if (mime.startsWith("video")) "video" else "photo"
        val o = JSONObject().put("uri", u.toString()).put("mime", mime).put("name", name).put("size", size).put("kind", kind)
        if (kind == "video") try {
            MediaMetadataRetriever().use { mmr ->
                mmr.setDataSource(act, u)
                val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                o.put("durationMs", dur)
            }
        } catch (_: Exception) { }
        try {
            val thumb = cr.loadThumbnail(u, Size(240, 320), null)
            val bos = ByteArrayOutputStream(); thumb.compress(Bitmap.CompressFormat.JPEG, 72, bos)
            o.put("thumb", "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))
        } catch (_: Exception) { }
        return o
    }

    /** Pull an audio track from the device. */
    @JavascriptInterface
    fun pickAudio(reqId: String) {
        if (!ours()) return
        audioReq = reqId
        act.runOnUiThread { act.pickAudio.launch(arrayOf("audio/*")) }
    }
    fun onAudio(u: Uri?) {
        val req = audioReq ?: return
        audioReq = null
        scope.launch {
            val o = JSONObject().put("type", "audioPicked")
            // A null URI, as on a cancelled pick, gives an audioPicked reply with no item. The
            // kind from describe is replaced with "song".
            u?.let { try { o.put("item", describe(it).put("kind", "song")) } catch (_: Exception) { } }
            reply(req, o)
        }
    }

    /** Free-form speech-to-text (Android built-in recogniser). */
    @JavascriptInterface
    fun speech(reqId: String, lang: String) {
        if (!ours()) return
        speechReq = reqId
        act.runOnUiThread {
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            // When no recogniser can be started, the page is answered at once with empty text.
            try { act.speech.launch(i) } catch (_: Exception) { onSpeech("") }
        }
    }
    /**
     * Failure and silence both reply with "", and the reply is sent from the calling thread rather
     * than on the scope.
     */
    fun onSpeech(text: String) {
        val req = speechReq ?: return
        speechReq = null
        reply(req, JSONObject().put("type", "speech").put("text", text))
    }

    /** Kick off a background upload job. */
    @JavascriptInterface
    fun upload(spec: String) {
        if (!ours()) return
        // The notification prompt is posted to the UI thread, while the job is queued at once from
        // the bridge thread.
        act.runOnUiThread { act.askNotifications() }
        UploadManager.enqueue(act.applicationContext, JSONObject(spec))
    }
    @JavascriptInterface
    fun cancelUpload(jobId: String, fileId: String) {
        if (!ours()) return
        UploadManager.cancel(jobId, fileId)
    }

    /** Save a rendered video to the gallery. */
    @JavascriptInterface
    fun saveVideo(reqId: String, spec: String) {
        if (!ours()) return
        scope.launch {
            val j = JSONObject(spec)
            val out = JSONObject().put("type", "saved")
            var uri: Uri? = null
            try {
                val name = safeName(j.optString("name", "StatusStudio.mp4"))
                val cv = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Status Studio")
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val cr = act.contentResolver
                uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: throw Exception("Gallery is not available")
                // download() throws on a disallowed URL or a non-200 status, which lands in the
                // catch, drops the pending entry and becomes ok=false.
                cr.openOutputStream(uri)!!.use { stream -> download(j.getString("url")) { it.copyTo(stream, 65536) } }
                cr.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
                out.put("ok", true)
            } catch (e: Exception) {
                // An entry that was inserted but not completed is removed, so the gallery keeps no
                // partial video.
                uri?.let { try { act.contentResolver.delete(it, null, null) } catch (_: Exception) { } }
                out.put("ok", false).put("error", "Could not save: " + (e.message ?: "error"))
            }
            reply(reqId, out)
        }
    }

    /** Open the Android share sheet with the rendered video. */
    @JavascriptInterface
    fun shareVideo(reqId: String, spec: String) {
        if (!ours()) return
        scope.launch {
            val j = JSONObject(spec)
            val out = JSONObject().put("type", "shared")
            try {
                // Drop shared files over a day old on each share.
                val dir = File(act.cacheDir, "share").apply { mkdirs() }
                // 86_400_000 ms is 24 hours. Older entries in the share cache, files or folders,
                // are deleted.
                dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000) it.deleteRecursively() }
                // Each video URL has its own folder, so two videos with the same name never meet.
                val url = j.getString("url")
                // nameUUIDFromBytes gives the same UUID for the same URL bytes, so sharing the
                // same URL again finds the earlier folder and file.
                val sub = File(dir, UUID.nameUUIDFromBytes(url.toByteArray()).toString()).apply { mkdirs() }
                val file = File(sub, safeName(j.optString("name", "StatusStudio.mp4")))
                // Reuse the same video's file only if it is non-empty; otherwise download via a ".part" file.
                if (!(file.exists() && file.length() > 0)) {
                    // Writing to ".part" first means a broken download never sits under the final
                    // name, which is what the reuse check looks at.
                    val tmp = File(sub, file.name + ".part")
                    tmp.outputStream().use { stream -> download(url) { it.copyTo(stream, 65536) } }
                    tmp.renameTo(file)
                }
                // The authority is the package name plus ".files". The file must be inside a
                // directory that provider exposes.
                val uri = FileProvider.getUriForFile(act, act.packageName + ".files", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    j.optString("caption", "").takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_TEXT, it) }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.runOnUiThread {
                    // Direct WhatsApp target if requested and installed (Business accepted too).
                    var sent = false
                    if (j.optBoolean("whatsapp", false)) {
                        // The two packages are tried in order, stopping at the first start that
                        // does not throw. If neither starts, the chooser opens.
                        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
                            if (sent) break
                            try { act.startActivity(Intent(send).setPackage(pkg)); sent = true } catch (_: Exception) { }
                        }
                    }
                    if (!sent) act.startActivity(Intent.createChooser(send, "Share video"))
                }
                // ok here covers the download and the prepared intent. Starting the share happens
                // later on the UI thread, and an error there does not reach this catch.
                out.put("ok", true)
            } catch (e: Exception) {
                out.put("ok", false).put("error", "Could not share: " + (e.message ?: "error"))
            }
            reply(reqId, out)
        }
    }

    /** Stream a finished render from its URL into the given sink. */
    private fun download(url: String, sink: (java.io.InputStream) -> Unit) {
        // Only URLs with this exact prefix are fetched. Any other URL throws before a connection
        // is opened.
        if (!url.startsWith("https://videos.studio-host.example/")) throw Exception("bad link")
        // Timeouts are 20 s to connect and 60 s between reads.
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20000; readTimeout = 60000 }
        try {
            // Any status other than 200 throws, with the code in the message.
            if (c.responseCode != 200) throw Exception("server said ${c.responseCode}")
            // The sink reads the body while the connection is open, and disconnect always runs
            // afterwards.
            c.inputStream.use(sink)
        } finally { c.disconnect() }
    }
    /** File name with path separators / odd characters neutralised. */
    private fun safeName(n: String) = n.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifEmpty { "StatusStudio.mp4" }

    @JavascriptInterface
    fun openUrl(url: String) {
        if (!ours()) return
        val u = Uri.parse(url)
        // Only http and https links are handed to the activity. Other schemes are ignored without
        // any reply.
        if (u.scheme == "https" || u.scheme == "http") act.runOnUiThread { act.openOutside(u) }
    }
    @JavascriptInterface
    fun copy(text: String) {
        if (!ours()) return
        act.runOnUiThread {
            val cm = act.getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText("Status Studio", text))
        }
    }
    @JavascriptInterface
    fun vibrate(ms: Int) {
        if (!ours()) return
        try {
            // Returns quietly when the device has no vibrator service.
            val v = act.getSystemService(Vibrator::class.java) ?: return
            // The length is clamped to 5–200 ms, e.g. 1000 becomes 200 and 0 becomes 5.
            v.vibrate(VibrationEffect.createOneShot(ms.coerceIn(5, 200).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) { }
    }

    /** Move the app's task to the background. */
    @JavascriptInterface
    fun exitApp() {
        if (!ours()) return
        // true moves the task back even when this activity is not its root.
        act.runOnUiThread { act.moveTaskToBack(true) }
    }
}
