/*
 * Downloads tracks one at a time on a worker thread and reports progress, completion, errors and
 * cancellations to a ResultReceiver per download. onStart runs before queuing: cancel requests are
 * handled there at once, while download requests register their receiver by download id and are
 * queued for onHandleIntent. onHandleIntent streams the URL into a file created by the media
 * storage, checking a shared cancel flag after each chunk, and removes the partial file on error
 * or cancel. The receiver map, cancel flag and set of canceled ids are shared between the main
 * thread and the worker.
 */
package dk.dallaza.rko.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.media.storage.RKOStorageLocation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link IntentService} subclass for handling asynchronous track download requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class DownloadService extends IntentService {
    public static final String TAG = "DownloadService";
    /**
     * Minimum gap in milliseconds between two progress messages.
     */
    public static final int PROGRESS_UPDATE_RATE = 1000;
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    /**
     * Result codes read by DownloadProgressHandler; both classes must agree on these values.
     */
    public static final int UPDATE_PROGRESS = 0;
    public static final int COMPLETED = 2;
    public static final int ERROR = 1;
    public static final int CANCELED = 3;
    public static final int PENDING_CANCELED = 4;


    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_FILE_PATH = "filePath";

    private ResultReceiver receiver;
    private Bundle resultData;
    /**
     * Id of the download in onHandleIntent, read by onStart on the main thread to decide whether a
     * cancel targets the running download.
     */
    private volatile int currentDownloadId;
    /**
     * Receivers by download id, kept while a download is queued so a cancel can reach it before
     * its turn.
     */
    private volatile Map<Integer, ResultReceiver> receiverMap;
    private long lastUpdateTimeStamp;

    /**
     * Set from onStart to stop the running copy loop; cleared after an error or a cancel has been
     * reported so the next download is not stopped.
     */
    private AtomicBoolean cancelCurrent;
    /**
     * Ids canceled while still queued; onHandleIntent drops such intents when they come up.
     */
    private Set<Integer> canceledPendingDownloads;


    public DownloadService() {
        super("DownloadService");

        cancelCurrent = new AtomicBoolean(false);
        canceledPendingDownloads = Collections.synchronizedSet(new HashSet<>());
        receiverMap = new Hashtable<>();
        resultData = new Bundle();
    }

    /**
     * Cancel intents are handled here and never queued, since a queued cancel would only run after
     * the current download ended, too late to stop it. A cancel with no downloadId uses -1.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        int downloadId = intent.getIntExtra("downloadId", -1);
        if (action != null && action.equals("cancel")) {
            if (downloadId == currentDownloadId) {
                cancelCurrent.set(true);
            } else {
                // A queued download is recorded and its receiver told PENDING_CANCELED now, so its
                // notification goes away without waiting for its turn.
                canceledPendingDownloads.add(downloadId);
                ResultReceiver receiver = receiverMap.get(downloadId);
                if (receiver != null) {
                    onPendingDownloadCanceled(receiver);
                }
            }
        } else {
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            receiverMap.put(downloadId, receiver);

            super.onStart(intent, startId);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String trackName = intent.getStringExtra("trackName");
        // Set before the check below, so from here on a cancel for this id goes through the flag
        // instead of the pending set.
        currentDownloadId = intent.getIntExtra("downloadId", -1);
        receiver = intent.getParcelableExtra("receiver");
        // Canceled while queued: its receiver was already told in onStart, so nothing more is
        // sent.
        if (canceledPendingDownloads.contains(currentDownloadId)) {
            canceledPendingDownloads.remove(currentDownloadId);
            receiverMap.remove(currentDownloadId);
            return;
        }
        boolean hasErrors = false;
        int fileLength;
        OutputStream output = null;
        InputStream input = null;
        String outputFilePath = null;

        try {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();

            // May be -1 when the server sends no length; the progress then stays 0 and the
            // notification goes when the download completes.
            fileLength = connection.getContentLength();

            // Storage creates the target file from trackName; with a null handle no file exists
            // yet, so outputFilePath is still null and nothing is deleted.
            RKOStorageLocation.TrackInsertHandle trackInsertHandle = RKOMediaStorage.INSTANCE.insert(trackName);
            if (trackInsertHandle == null) {
                onDownloadInterrupted(outputFilePath, ERROR, "Failed to access media storage");
                cancelCurrent.set(false);
                return;
            }

            outputFilePath = trackInsertHandle.getLocalPath();
            output = trackInsertHandle.getOutputStream();
            input = new BufferedInputStream(u.openStream());

            Log.d(TAG, "Downloading " + fileLength + " bytes to " + outputFilePath);

            // Reads 1 KB chunks until end of stream or until the cancel flag is seen; the long
            // total keeps total * 100 from overflowing, and 51200 of 204800 bytes gives 25.
            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1 && !cancelCurrent.get()) {
                total += count;
                int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                publishProgress(progress);

                output.write(data, 0, count);
            }
            output.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to download track.", ex);
            hasErrors = true;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }

        // Errors outrank cancellation; the flag is cleared after an error or a reported cancel,
        // so the next download starts fresh.
        if (hasErrors) {
            onDownloadInterrupted(outputFilePath, DownloadService.ERROR, "Download was interrupted!");
            cancelCurrent.set(false);
        } else if (cancelCurrent.get()) {
            onDownloadInterrupted(outputFilePath, DownloadService.CANCELED, "Download was canceled by user.");
            cancelCurrent.set(false);
        } else {
            onDownloadCompleted(outputFilePath);
        }
        // Here the entry is removed, so a later cancel for this id finds no receiver to notify.
        receiverMap.remove(currentDownloadId);
    }

    /**
     * Sends at most one message per PROGRESS_UPDATE_RATE ms, but 100 always goes through so the
     * notification is removed. The timestamp starts at 0, so the first chunk is reported. One
     * Bundle is reused for every update.
     */
    private void publishProgress(int progress) {
        if (System.currentTimeMillis() > lastUpdateTimeStamp + PROGRESS_UPDATE_RATE
                || progress == 100) {
            resultData.putInt(KEY_PROGRESS, progress);
            receiver.send(UPDATE_PROGRESS, resultData);

            lastUpdateTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Deletes the unfinished file, named by the path its storage location returned, before
     * reporting the status.
     */
    private void onDownloadInterrupted(String filePath, int status, String message) {
        // The file is removed by name within the active storage location; a failure is only logged
        // and the status is still sent.
        if (filePath != null && !RKOMediaStorage.INSTANCE.getActiveStorageLocation().remove(new File(filePath).getName())) {
            Log.e("RKODownloadService", "Unable to remove unfinished download.");
        }

        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        receiver.send(status, bundle);
    }

    private void onDownloadCompleted(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_FILE_PATH, filePath);
        receiver.send(COMPLETED, bundle);
    }

    /**
     * Uses the receiver passed in, not the field, since the field belongs to the download now
     * running.
     */
    private void onPendingDownloadCanceled(ResultReceiver receiver) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, "Pending download canceled");
        receiver.send(PENDING_CANCELED, bundle);
    }
}
