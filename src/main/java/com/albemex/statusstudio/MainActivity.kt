/*
 * Hosts the web app in a full-screen WebView and keeps navigation to the app's own https host
 * inside it, sending every other link to an external handler. A Bridge is exposed to page scripts
 * as SSNative. The picker, audio and speech launchers are fields that return their results through
 * that bridge, and upload events from UploadManager reach the page through bridge.emit until the
 * activity is destroyed. pageHost is set on each page start and cleared on main-frame errors, and
 * it decides whether Back is handed to the page's script or closes the activity.
 */
package com.albemex.statusstudio

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * BASE gives the start URL, the offline page's retry link and baseHost, so changing it moves all
 * three.
 */
private const val BASE = "https://studio-web.example"

class MainActivity : ComponentActivity() {

  /**
   * Created in onCreate. The launcher callbacks call bridge, so they rely on onCreate having run
   * first.
   */
  lateinit var web: WebView
  private lateinit var root: FrameLayout
  lateinit var bridge: Bridge
  /**
   * fullView is non-null only while full-screen video is shown. Back checks it before anything
   * else.
   */
  private var fullView: View? = null
  private var fullCb: WebChromeClient.CustomViewCallback? = null

  // Only this app's own https pages stay inside the WebView; everything else
  // goes to the real browser.
  @Volatile var pageHost: String = ""
  val baseHost = Uri.parse(BASE).host ?: ""
  fun openOutside(u: Uri) {
    // Exceptions are caught, such as when no app can handle the URI, so such links are dropped
    // without an error.
    try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
  }

  // Android Photo Picker (media) + file picker (audio) + voice-to-text (mic).
  val pickMedia: ActivityResultLauncher<PickVisualMediaRequest> =
    registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(40)) { bridge.onPicked(it) }
  /**
   * Like pickMedia, these launchers are field initializers because registration must happen before
   * the activity is started. pickMedia allows at most 40 items, and OpenDocument filters by the
   * MIME-type array passed to launch.
   */
  val pickAudio: ActivityResultLauncher<Array<String>> =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { bridge.onAudio(it) }
  val speech: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      val txt = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: ""
      // A cancelled recognizer or an empty result list gives "", so onSpeech is still called and
      // the page always gets an answer.
      bridge.onSpeech(txt)
    }

  // Notification permission request (Android 13+); the result is ignored.
  private val notifPerm: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    root = FrameLayout(this)
    web = WebView(this)
    root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    setContentView(root)
    // Matches the offline page's background colour, so swapping to it does not flash a different
    // colour.
    web.setBackgroundColor(0xFF110A1B.toInt())

    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      mediaPlaybackRequiresUserGesture = true
      // Appends a marker to the default user agent instead of replacing it.
      userAgentString = userAgentString + " StatusStudioApp/1"
    }

    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        val u = req.url
        // Keep our own site inside the app; open every other link in the real browser.
        return if (u.scheme == "https" && u.host == baseHost) false else { openOutside(u); true }
      }
      override fun onPageStarted(v: WebView, url: String?, icon: Bitmap?) {
        // A null or non-https URL gives "", so Back then closes the activity instead of asking the
        // page.
        pageHost = Uri.parse(url ?: "").let { if (it.scheme == "https") (it.host ?: "") else "" }
      }
      override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
        // Only main-frame failures switch to the offline page, and subresource errors are ignored.
        // The Try again link is an https link on baseHost, so it loads inside the WebView.
        if (req.isForMainFrame) { pageHost = ""; v.loadDataWithBaseURL(null, offlinePage(), "text/html", "utf-8", null) }
      }
    }

    // Full-screen <video> support.
    web.webChromeClient = object : WebChromeClient() {
      override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        fullView = view; fullCb = cb
        // The video view covers root while the WebView is hidden.
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); web.visibility = View.GONE
      }
      override fun onHideCustomView() {
        fullView?.let { root.removeView(it) }; fullView = null
        // The custom-view callback is notified after the WebView is visible again. The Back
        // handler also calls this method directly.
        web.visibility = View.VISIBLE; fullCb?.onCustomViewHidden()
      }
    }

    // The interface is added before the first loadUrl or restoreState below, because a newly added
    // interface becomes visible to scripts only on the next page load.
    bridge = Bridge(this)
    web.addJavascriptInterface(bridge, "SSNative")

    // Background-upload progress/result -> live into the web page.
    UploadManager.listener = { evt -> bridge.emit(evt) }

    // Hardware back: full-screen video first, then on our own site ask the page's
    // JS, else close the app.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (fullView != null) { web.webChromeClient?.onHideCustomView(); return }
        // On the app's own host, Back only sends a {type:'back'} event if the page defined
        // window.__ssEvent. The page then decides what to do, and the activity is not finished
        // here.
        if (pageHost == baseHost)
          web.evaluateJavascript("window.__ssEvent&&window.__ssEvent({type:'back'})", null)
        else finish()
      }
    })

    // After recreation the saved history is restored instead of reloading the start page.
    if (savedInstanceState != null) web.restoreState(savedInstanceState)
    else web.loadUrl(BASE + "/app/")
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState); web.saveState(outState)
  }

  override fun onDestroy() {
    // Clearing the listener stops upload events from reaching this activity's bridge after it is
    // destroyed.
    if (UploadManager.listener != null) UploadManager.listener = null
    super.onDestroy()
  }

  fun askNotifications() {
    // Below API 33, or when permission is already granted, nothing is launched.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
  }

  // Shown when the main page fails to load. "Try again" reloads the app.
  private fun offlinePage(): String =
    """<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
<body style="margin:0;background:#110a1b;color:#fbf6ff;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center">
<div><div style="font-size:54px">📶</div><h2>No internet</h2><p style="color:#b9a9cc">Status Studio needs the internet.<br>इंटरनेट चालू करें।</p>
<a href="$BASE/app/" style="display:inline-block;margin-top:14px;padding:14px 26px;border-radius:14px;background:linear-gradient(120deg,#ffb627,#ff5e62,#d6249f);color:#fff;text-decoration:none;font-weight:bold">Try again</a></div></body></html>"""

  fun launchPicker() {
    // Limited to images and videos. Results arrive in bridge.onPicked.
    pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
  }
}
