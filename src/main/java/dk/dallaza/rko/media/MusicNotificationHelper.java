/*
 * Posts, replaces and removes the app's single playback notification. createNotificationChannel
 * has to run before buildSystemNotification so that the channel the builder names already exists.
 * buildSystemNotification builds a media-style notification tied to the MediaSession, with a
 * squared cover and two broadcast actions, and posts it under a fixed id. Because that id never
 * changes, each call replaces the previous notification, and deleteNotification cancels that same
 * id.
 */
package dk.dallaza.rko.media;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import dk.dallaza.rko.R;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.helpers.CoverFetcherHelper;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.util.ImageUtils;

/**
 * A helper class to author and update a notification for music playback.
 */
public class MusicNotificationHelper {

    // A unique id we can use to find the notification again.
    private final static int NOTIFICATION_ID = 0;
    // Constant used to identify the notification channel.
    private final static String NOTIFICATION_CHANNEL = "1";

    public static void buildSystemNotification(Context context, RemixDesc remix, MediaSession mediaSession ) {
        Intent returnToAppIntent = new Intent(context, RKOMainActivity.class);
        // Tapping the notification reopens RKOMainActivity; FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                returnToAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // We need a square bitmap to be sure that the MediaStyle will resize correctly;
        // otherwise covers would appear distorted in the notification.
        Bitmap squareCover = ImageUtils.createSquaredBitmap(CoverFetcherHelper.getCover(context, remix));

        // Broadcasts to this package, for RKOMainActivity's notification receiver.
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(context, 0, new Intent(RKOMainActivity.PLAY_PAUSE_INTENT_ACTION)
                .setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Both broadcasts use request code 0, but their actions differ, so they resolve to two
        // separate PendingIntents rather than one overwriting the other.
        PendingIntent quitIntent = PendingIntent.getBroadcast(context, 0, new Intent(RKOMainActivity.QUIT_INTENT_ACTION)
                .setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // setShowActionsInCompactView(0, 1) refers to actions by the order they are added: 0 is
        // Play/Pause and 1 is Quit, so reordering addAction changes the compact view.
        Notification notification = (new Notification.Builder(context, NOTIFICATION_CHANNEL))
                .setSmallIcon(R.drawable.ic_stat_notify_playing)
                .setContentText("Arranged by " + remix.getArranger())
                .setContentIntent(contentIntent)
                .setLargeIcon(squareCover)
                .addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_pause), "Play/Pause", playPauseIntent).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_close), "Quit", quitIntent).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .build();


        // Without the POST_NOTIFICATIONS grant the notification is built but never posted, and no
        // error is reported.
        if (ActivityCompat.checkSelfPermission(context, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
        }
    }

    public static void deleteNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted under NOTIFICATION_ID is removed.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static void createNotificationChannel(Context context) {

        String channelName = "Playback";
        String channelDescription = "Music playback notifications";
        // Low importance keeps the playback notification silent, so it makes no sound each time it
        // is reposted.
        int myImportance = NotificationManager.IMPORTANCE_LOW; //Set the importance level

        // The channel id must equal the one passed to Notification.Builder; creating a channel
        // that already exists does not add a second one.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, channelName, myImportance);
        notificationChannel.setDescription(channelDescription);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        if( notificationManager != null ) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
