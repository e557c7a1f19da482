/*
 * Registers the low-importance channel that the upload notification is posted on, at process
 * start, and hands out a per-install identifier kept in the app's private preferences.
 */
package com.albemex.statusstudio

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.util.UUID

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    // Notification channel for the upload foreground service.
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(
      NotificationChannel(UploadService.CHANNEL, getString(R.string.upload_channel),
        NotificationManager.IMPORTANCE_LOW))
  }

  companion object {
    // Stable install id, created once and kept in preferences.
    fun deviceId(ctx: Context): String {
      val p = ctx.getSharedPreferences("ss", Context.MODE_PRIVATE)
      var id = p.getString("device", null)
      // The id is generated only when no value is stored yet. It is saved with apply(), which
      // writes asynchronously, and later calls return the same string.
      if (id == null) {
        id = "and-" + UUID.randomUUID().toString()
        p.edit().putString("device", id).apply()
      }
      return id
    }
  }
}
