/*
 * Posts a simple auto-cancelling notification under one fixed channel. On Android O and later, the
 * channel is created again on every call, which the platform treats as a no-op for an existing ID
 * apart from updating its name and description. Each notification takes a fresh ID, so a new one
 * never replaces an earlier one.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {
    private const val CHANNEL_ID = "viaja_sv_notifications"
    /**
     * Kept only in process memory, so numbering starts again at 1 after each process start.
     */
    private var nextId = 1

    fun showNotification(context: Context, title: String, body: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels only exist from API 26; on older versions NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = context.getString(R.string.notification_channel_desc)
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        // Post-increment: the first call posts ID 1, then the counter moves to 2.
        manager.notify(nextId++, notification)
    }
}
