/*
 * Holds an ongoing upload notification as a data-sync foreground service. Callers start the
 * service, call update to replace the notification with progress counts, and call stop to end it.
 * The service and update share one notification ID, so each update replaces the same notification.
 */
package com.albemex.statusstudio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

// Foreground service that keeps uploads alive while the app is in the background.
class UploadService : Service() {
  override fun onBind(i: Intent?): IBinder? = null

  override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
    // Starts with an indeterminate "Uploading your files" notification. START_NOT_STICKY means the
    // system does not restart the service after its process is killed.
    startForeground(ID, build(this, 0, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    return START_NOT_STICKY
  }

  companion object {
    const val CHANNEL = "uploads"
    private const val ID = 7

    private fun build(ctx: Context, done: Int, total: Int): Notification {
      val pi = PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE)
      return Notification.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle("Status Studio")
        .setContentText(if (total > 0) "Uploading $done of $total" else "Uploading your files")
        .setProgress(maxOf(total, 1), maxOf(0, done - 1), total == 0)
        .setOngoing(true)
        .setContentIntent(pi)
        .build()
    }

    fun update(ctx: Context, done: Int, total: Int) {
      try {
        // This only reposts the notification and does not start the service. Exceptions are
        // caught, so failures to post are silent.
        ctx.getSystemService(NotificationManager::class.java).notify(ID, build(ctx, done, total))
      } catch (e: Exception) {}
    }
    fun stop(ctx: Context) { ctx.stopService(Intent(ctx, UploadService::class.java)) }
  }
}
