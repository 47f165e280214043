/*
 * Shows and updates a system notification for one track download and relays the download service's
 * results to a TrackDownloadListener. Each instance takes the next number from a static counter,
 * posts a progress notification with a Cancel action as soon as it is built, and is handed to
 * DownloadService as its ResultReceiver. Each final result code removes the notification and
 * reports success or abort to the listener. createNotificationChannel must run before the first
 * instance so the channel named by the builder exists.
 */
package dk.dallaza.rko.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import dk.dallaza.rko.R;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.model.RemixDesc;

import java.net.URLDecoder;

public class DownloadProgressHandler extends ResultReceiver {

    /**
     * Last id handed out; ids start at 1 and serve both as the notification id and as the
     * downloadId in the cancel request.
     */
    private static int previous_id;
    private static final String NOTIFICATION_CHANNEL = "0";

    private final RemixDesc track;
    private final Context context;
    private final NotificationManager notificationManager;
    private final TrackDownloadListener downloadListener;
    private final int id;

    private Notification.Builder builder;

    public DownloadProgressHandler(Context context, RemixDesc track, TrackDownloadListener downloadListener) {
        // A Handler made here uses the constructing thread's Looper, so results are delivered on
        // that thread, which therefore needs a Looper.
        super(new Handler());
        this.context = context;
        this.track = track;
        this.downloadListener = downloadListener;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.id = ++previous_id;

        showNotification();
    }

    private void showNotification() {
        Intent intent = new Intent(context, RKOMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1000, intent, PendingIntent.FLAG_IMMUTABLE);

        // The per-id data URI makes each cancel Intent distinct; intents differing only in extras
        // would match one existing PendingIntent, so Cancel could carry another download's id.
        Uri uri = Uri.withAppendedPath(Uri.parse("DL://widget/id/"), String.valueOf(id));
        Intent cancelIntent = new Intent("cancel", null, context, DownloadService.class);
        cancelIntent.setData(uri);
        cancelIntent.putExtra("downloadId", id);
        PendingIntent cancelPendingIntent = PendingIntent.getService(context, 0, cancelIntent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Action cancelAction = new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_close), "Cancel", cancelPendingIntent).build();

        String title = URLDecoder.decode(track.getTrackTitle());
        // Progress starts determinate at 0 of 100, and the builder is kept so later updates only
        // change the bar and renotify under the same id.
        builder = new Notification.Builder(context, NOTIFICATION_CHANNEL)
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading " + title)
                .setContentText("Arranged by " + track.getArranger())
                .setProgress(100, 0, false)
                .addAction(cancelAction);

        notificationManager.notify(id, builder.build());
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Progress updates move the bar, and reaching 100 removes the notification at once; the
        // COMPLETED result still follows and reaches the listener.
        if (resultCode == DownloadService.UPDATE_PROGRESS) {
            int progress = resultData.getInt(DownloadService.KEY_PROGRESS);
            builder.setProgress(100, progress, false);
            notificationManager.notify(id, builder.build());
            if (progress == 100) {
                notificationManager.cancel(id);
            }
        } else if (resultCode == DownloadService.ERROR) {
            notificationManager.cancel(id);
            String message = resultData.getString(DownloadService.KEY_MESSAGE);

            downloadListener.onTrackDownloadAborted(track, message);
        } else if (resultCode == DownloadService.COMPLETED) {
            notificationManager.cancel(id);
            String filePath = resultData.getString(DownloadService.KEY_FILE_PATH);

            downloadListener.onTrackDownloaded(track, filePath);
        } else if (resultCode == DownloadService.CANCELED) {
            // A cancel of the running download and of a queued one both report abort with a null
            // message, which sets them apart from errors, which carry a text.
            notificationManager.cancel(id);

            downloadListener.onTrackDownloadAborted(track, null);
        } else if (resultCode == DownloadService.PENDING_CANCELED) {
            notificationManager.cancel(id);

            downloadListener.onTrackDownloadAborted(track, null);
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Registers the low-importance channel the notifications post to; call it before creating
     * handlers. Without a NotificationManager the channel is not registered.
     */
    public static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL,
                "Download",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Download notifications");
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
