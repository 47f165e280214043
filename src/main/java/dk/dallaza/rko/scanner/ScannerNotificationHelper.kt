/*
 * Posts the new-remix notification and creates the channel it is posted on. Every call to
 * showNotification uses the same notification id, so a newer notice replaces the older one, and a
 * tap opens RKOMainActivity with its reload action. On Android 8 and later,
 * createNotificationChannel must run before showNotification, or the notification is not shown.
 */
package dk.dallaza.rko.scanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import dk.dallaza.rko.R
import dk.dallaza.rko.activity.RKOMainActivity

class ScannerNotificationHelper(val context: Context) {
    fun showNotification(title: String, text: String) {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_playing)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(false)
        val intent = Intent(context, RKOMainActivity::class.java)
        intent.action = RKOMainActivity.RELOAD_INTENT_ACTION
        // Request code 0 and a fixed intent mean each call refers to the same pending intent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    fun createNotificationChannel() {
        val channel =
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "New remixes", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Notifications when new remixes are available"
            }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Reusing this id makes each notify call replace the notification already shown.
         */
        const val NOTIFICATION_ID = 444
        /**
         * showNotification posts on this channel id, so it must match the id used when the channel
         * is created.
         */
        const val NOTIFICATION_CHANNEL_ID = "2"
    }
}
