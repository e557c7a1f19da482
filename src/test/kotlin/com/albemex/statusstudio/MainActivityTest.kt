/*
 * Calls the activity's WebViewClient and WebChromeClient directly, with hand-made requests and
 * errors, to check which links stay in the WebView, when the offline page replaces the site, and
 * what back does in each state. request() marks whether a request is for the main frame, and error
 * stands for a failed host lookup.
 */
package com.albemex.statusstudio

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 2 to 5: link routing, the offline page, back and full-screen video.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val act = launch()
  /**
   * A getter, so each use reads the client currently set on the WebView.
   */
  private val client get() = shadowOf(act.web).webViewClient

  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
  private val error = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
  }

  @Test fun ownSiteStaysInsideAndOtherLinksOpenOutside() {
    // Returning false lets the WebView load the link itself; no outside activity may start.
    assertFalse(client.shouldOverrideUrlLoading(act.web, request("https://studio-web.example/app/edit")))
    assertNull(shadowOf(act).nextStartedActivity)
    // The http form of the app's own site also counts as outside, so the scheme matters as well as
    // the host.
    for (url in listOf("https://elsewhere.example/", "http://studio-web.example/app/")) {
      assertTrue(client.shouldOverrideUrlLoading(act.web, request(url)))
      val view = shadowOf(act).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, view.action); assertEquals(url, view.dataString)
    }
  }

  @Test fun mainFrameErrorShowsTheOfflinePageAndBackThenCloses() {
    act.openPage()
    client.onReceivedError(act.web, request("https://studio-web.example/app/logo.png", false), error)
    // A failed subresource, such as the image here, must not replace the page.
    assertNull(shadowOf(act.web).lastLoadDataWithBaseURL)
    client.onReceivedError(act.web, request("https://studio-web.example/app/"), error)
    val page = shadowOf(act.web).lastLoadDataWithBaseURL.data
    assertTrue(page.contains("No internet") && page.contains("Try again"))
    // Back on the offline page finishes the activity.
    act.onBackPressedDispatcher.onBackPressed()
    assertTrue(act.isFinishing)
  }

  @Test fun backClosesFullScreenVideoThenAsksThePageThenFinishesElsewhere() {
    act.openPage()
    val video = View(act)
    var hidden = false
    shadowOf(act.web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
    // The video view must be placed in the WebView's parent, and the WebView hidden.
    assertEquals(View.GONE, act.web.visibility); assertEquals(act.web.parent, video.parent)
    act.onBackPressedDispatcher.onBackPressed()
    // The first back removes the video, shows the WebView again and calls the custom-view
    // callback.
    assertNull(video.parent); assertEquals(View.VISIBLE, act.web.visibility); assertTrue(hidden)
    assertFalse(act.isFinishing)
    act.onBackPressedDispatcher.onBackPressed()
    // With no video showing, back is passed to the page as a 'back' event instead of finishing.
    assertEquals("window.__ssEvent&&window.__ssEvent({type:'back'})", shadowOf(act.web).lastEvaluatedJavascript)
    assertFalse(act.isFinishing)
    act.openPage("https://elsewhere.example/")
    // Off the app's site, back finishes the activity.
    act.onBackPressedDispatcher.onBackPressed()
    assertTrue(act.isFinishing)
  }
}
