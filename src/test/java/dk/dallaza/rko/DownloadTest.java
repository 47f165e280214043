/*
 * Exercises downloads through the DownloadService under Robolectric. It covers starting from a
 * list row, toasts and notifications, a file missing on the server, cancelling from notification
 * actions, and deleting a download from the context menu. Each test resets the stub server and the
 * process, registers a fake MediaStore provider to receive the files, and keeps the shadow
 * NotificationManager to inspect notifications. The cancel tests hold the first download at its
 * MediaStore insert with a CountDownLatch. That lets a second request be queued and cancel intents
 * be sent while the first is still running; countDown then releases it.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Device.app;
import static dk.dallaza.rko.Device.remix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.db.RKOQueryHelper;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.net.DownloadService;
import stubs.StubServer;

/** J8-J10: download a remix from its row, cancel downloads from their notifications, delete one. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = Device.PostingResultReceiver.class)
public class DownloadTest {

    /**
     * Name of remix 207's mp3 in the stub server's data and in the fake MediaStore's contents.
     */
    private static final String MONTY = "Nordic_Fuzz_Unit_Monty_on_the_Run_Metal.mp3";
    private Device.MediaStoreProvider mediaStore;
    /**
     * Shadow of the app's NotificationManager; tests count its notifications and find them by
     * title.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws ReflectiveOperationException {
        StubServer.reset();
        Device.freshProcess();
        mediaStore = Device.MediaStoreProvider.register();
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static void tapDownload(RKOMainActivity activity, long rkoId) {
        ListScreen.row(activity, remix(rkoId)).findViewById(R.id.downloadImageView).performClick();
    }

    /** Downloads first, held at its media store insert, and queues second behind it. */
    private ServiceController<DownloadService> downloadHeldWithOneQueued(RKOMainActivity activity, long first, long second) throws Exception {
        // The latch must be set before the tap so that the service thread blocks inside its insert
        // instead of finishing.
        mediaStore.hold = new CountDownLatch(1);
        tapDownload(activity, first);
        ServiceController<DownloadService> service = Device.runStartedDownload();
        // Waits, up to 20 seconds, until the service thread has reached the insert, so the first
        // download is known to be running.
        assertTrue(mediaStore.inserting.await(20, TimeUnit.SECONDS));
        tapDownload(activity, second);
        // The numbers given to deliverTo across these tests, 2, 3 and 4, grow by one with each
        // further start request sent in a test.
        Device.deliverTo(service, 2);
        return service;
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private Notification notification(String title) {
        // Returns the first notification whose title matches and throws AssertionError when none
        // does, so a missing notification fails the test with its title.
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(title(notification))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void downloadFromItsRowStoresTheRemix() throws Exception {
        RKOMainActivity activity = AppDriver.launch();
        tapDownload(activity, 207);
        // The queue toast and the running notification both exist before the service has run at
        // all.
        assertTrue(ShadowToast.showedToast("Adding to download queue:\nMonty on the Run (Metal Mix)"));
        notification("Downloading Monty on the Run (Metal Mix)");

        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(207).isDownloaded());

        assertTrue(ShadowToast.showedToast("Download complete:\nMonty on the Run (Metal Mix)"));
        // Completion removes every notification, including the progress one.
        assertEquals(0, notifications.size());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/mp3", MONTY)), mediaStore.contents().get(MONTY));
        List<RemixDesc> stored = new RKOQueryHelper(app()).getRemixes();
        assertEquals(207, stored.get(0).getRkoId());
        // Polled because the row refreshes asynchronously; the download icon is disabled once the
        // remix is stored.
        AppDriver.waitFor(() -> !ListScreen.row(activity, remix(207)).findViewById(R.id.downloadImageView).isEnabled());
        ListScreen.choose(activity, "Downloads");
        assertEquals(207, ((RemixDesc) AppDriver.list(activity).getItemAtPosition(0)).getRkoId());
        // The Downloads list then holds exactly the one remix.
        assertEquals(1, activity.getRemixListAdapter().getCount());
    }

    @Test
    public void fileMissingOnTheServerEndsInTheErrorDialog() throws Exception {
        RKOMainActivity activity = AppDriver.launch();
        // Remix 206's file is missing on the stub server, so its download fails.
        tapDownload(activity, 206);
        Device.runStartedDownload();

        android.app.Dialog error = Device.dialog("Download error!");
        assertEquals("Download was interrupted!", Device.messageOf(error));
        assertEquals(0, notifications.size());
        // After the failure the remix is neither downloading nor downloaded, and the MediaStore
        // keeps no partial file.
        assertFalse(remix(206).isDownloading() || remix(206).isDownloaded());
        assertTrue("no partial file is left", mediaStore.contents().isEmpty());
    }

    @Test
    public void cancelFromTheNotificationStopsTheRunningAndTheQueuedDownload() throws Exception {
        ServiceController<DownloadService> service = downloadHeldWithOneQueued(AppDriver.launch(), 207, 203);
        Notification running = notification("Downloading Monty on the Run (Metal Mix)");
        Notification queued = notification("Downloading Last Ninja (Metal Mix)");

        // The queued download is cancelled first, while the held one still blocks; actions[0] is
        // the action that sends the cancel.
        queued.actions[0].actionIntent.send();
        Device.deliverTo(service, 3);
        AppDriver.waitFor(() -> ShadowToast.showedToast("Cancelled download: Last Ninja (Metal Mix)"));
        running.actions[0].actionIntent.send();
        Device.deliverTo(service, 4);
        // Releasing the hold only after both cancels are sent lets the service thread resume and
        // find its running download cancelled.
        mediaStore.hold.countDown();
        AppDriver.waitFor(() -> ShadowToast.showedToast("Cancelled download: Monty on the Run (Metal Mix)"));

        AppDriver.waitFor(() -> notifications.size() == 0);
        assertFalse(remix(207).isDownloaded() || remix(207).isDownloading());
        assertFalse(remix(203).isDownloaded() || remix(203).isDownloading());
        assertTrue(new RKOQueryHelper(app()).getRemixes().isEmpty());
        // Besides notifications and state, the database holds no row and the partly inserted file
        // is removed.
        assertTrue("the partial file is removed", mediaStore.contents().isEmpty());
    }

    @Test
    public void anErrorAfterACancelLeavesTheNextDownloadRunning() throws Exception {
        ServiceController<DownloadService> service = downloadHeldWithOneQueued(AppDriver.launch(), 206, 207);
        // Remix 206 is cancelled while held, and its missing server file then raises an IO error
        // once released.
        notification("Downloading Sanxion (Orchestral Mix)").actions[0].actionIntent.send();
        Device.deliverTo(service, 3);
        mediaStore.hold.countDown(); // the file is missing on the server: an IO error

        // The wait ends whether 207 completes or stops, so the assertion below reports a stopped
        // download instead of the wait running on.
        AppDriver.waitFor(() -> remix(207).isDownloaded() || !remix(207).isDownloading());
        assertTrue(remix(207).isDownloaded());
    }

    @Test
    public void downloadWithNoLengthRemovesItsNotification() throws Exception {
        // Server responses then carry no audio length; the finished download must still remove its
        // notification.
        StubServer.setAudioLength(false);
        RKOMainActivity activity = AppDriver.launch();
        tapDownload(activity, 207);
        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(207).isDownloaded());
        assertEquals(0, notifications.size());
    }

    @Test
    public void deleteFromTheContextMenuRemovesFileAndRow() throws Exception {
        RKOMainActivity activity = AppDriver.launch();
        tapDownload(activity, 207);
        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(207).isDownloaded());

        // File name is read before the delete so that its absence can be checked afterwards.
        String file = remix(207).getLocalFileName();
        ListScreen.choose(activity, "Downloads");
        assertTrue(AppDriver.list(activity).showContextMenuForChild(ListScreen.row(activity, remix(207))));
        Device.pick("Delete");
        assertEquals("Downloaded: 0 remixes", ListScreen.bottomText(activity));
        ListScreen.choose(activity, "Order by");
        // Reordering rebuilds the paging; an empty list still counts as one page.
        Device.pick("Title"); // an empty list is one empty page
        assertEquals("Page 1 of 1", ListScreen.pageText(activity));
        ListScreen.choose(activity, "Home");

        // Toast and storage checks run after returning Home; the file, the database row and the
        // downloaded flag are all gone.
        assertTrue(ShadowToast.showedToast("Remix deleted:\nMonty on the Run (Metal Mix)"));
        assertFalse(remix(207).isDownloaded());
        assertFalse(RKOMediaStorage.INSTANCE.getActiveStorageLocation().exists(file));
        assertTrue(mediaStore.contents().isEmpty());
        assertTrue(new RKOQueryHelper(app()).getRemixes().isEmpty());
        // Polled: the row's download icon becomes enabled again once the remix is no longer
        // stored.
        AppDriver.waitFor(() -> ListScreen.row(activity, remix(207)).findViewById(R.id.downloadImageView).isEnabled());
    }

    @Test
    public void deleteDuringASearchDropsTheRowAndEndsTheSearchWithItsOnlyMatch() throws Exception {
        RKOMainActivity activity = AppDriver.launch();
        for (long id : new long[] {207, 203}) {
            tapDownload(activity, id);
            Device.runStartedDownload();
            AppDriver.waitFor(() -> remix(id).isDownloaded());
        }
        ListScreen.choose(activity, "Downloads");
        // The search term matches both downloaded remixes.
        ListScreen.search(activity, "metal");

        assertTrue(AppDriver.list(activity).showContextMenuForChild(ListScreen.row(activity, remix(207))));
        Device.pick("Delete");
        // Deleting one match keeps the search with one result, whereas deleting the last match
        // ends the search and shows the plain downloads count.
        assertEquals("Search result: 1 remixes", ListScreen.bottomText(activity));
        assertEquals(203, activity.getRemixListAdapter().getItem(0).getRkoId());
        assertTrue(AppDriver.list(activity).showContextMenuForChild(ListScreen.row(activity, remix(203))));
        Device.pick("Delete");
        assertEquals("Downloaded: 0 remixes", ListScreen.bottomText(activity));
        assertEquals(0, activity.getRemixListAdapter().getCount());
    }

    @Test
    public void downloadWhileTheDownloadsShowUpdatesTheBars() throws Exception {
        // Seeds 50 stored downloads, ids 1001 to 1050; with remix 207 that makes 51.
        for (long id = 1001; id <= 1050; id++) {
            ListScreen.seedDownload(id, "Seed", "Seeder", 20000101);
        }
        RKOMainActivity activity = AppDriver.launch();
        tapDownload(activity, 207);
        // Switches to Downloads before the service runs, so the list on screen must update when
        // the download completes.
        ListScreen.choose(activity, "Downloads");
        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(207).isDownloaded());

        assertEquals("Downloaded: 51 remixes", ListScreen.bottomText(activity));
        // 51 rows over pages of 50 (the first online page holds 50 in ListLoadTest) give two
        // pages.
        assertEquals("Page 1 of 2", ListScreen.pageText(activity));
    }
}
