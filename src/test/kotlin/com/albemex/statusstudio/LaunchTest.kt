/*
 * Checks what MainActivity sets up on first launch: the uploads notification channel, the WebView
 * settings and start page, the bridge registered under the name that the page uses, and the
 * package-qualified name of each resource. It also checks that recreating the activity restores
 * its saved history instead of loading the start page again.
 */
package com.albemex.statusstudio

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 1. This is also the app's start here: Robolectric launches MainActivity from the manifest.
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test fun launchesTheStudioInItsWebView() {
    val act = launch()
    val channel = act.getSystemService(NotificationManager::class.java).getNotificationChannel("uploads")
    assertEquals(act.getString(R.string.upload_channel), channel.name)
    assertEquals("https://studio-web.example/app/", shadowOf(act.web).lastLoadedUrl)
    assertTrue(act.web.settings.javaScriptEnabled && act.web.settings.domStorageEnabled)
    // The user agent must end with the app's marker.
    assertTrue(act.web.settings.userAgentString.endsWith(" StatusStudioApp/1"))
    assertSame(act.bridge, shadowOf(act.web).getJavascriptInterface("SSNative"))
    val ids = mapOf(R.color.icon_bg_start to "color/icon_bg_start", R.color.night to "color/night",
      R.drawable.ic_launcher_bg to "drawable/ic_launcher_bg", R.drawable.ic_launcher_fg to "drawable/ic_launcher_fg",
      R.mipmap.ic_launcher to "mipmap/ic_launcher", R.string.app_name to "string/app_name",
      R.string.upload_channel to "string/upload_channel", R.style.Theme_StatusStudio to "style/Theme.StatusStudio",
      R.xml.file_paths to "xml/file_paths")
    // getResourceName returns "package:type/entry", so a resource that is renamed or moved to
    // another type fails this check.
    for ((id, name) in ids) assertEquals("com.albemex.statusstudio:$name", act.resources.getResourceName(id))
  }

  @Test fun savedStateRestoresHistoryInsteadOfReloading() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // A history entry pushed before recreation must be the page that is loaded after it; a fresh
    // load would show the start URL instead.
    shadowOf(controller.get().web).pushEntryToHistory("https://studio-web.example/app/#draft")
    val again = controller.recreate().get()
    assertEquals("https://studio-web.example/app/#draft", shadowOf(again.web).lastLoadedUrl)
  }
}
