/*
 * Drives the Settings screen's download-location choice under Robolectric. Each test checks where
 * the downloaded file ends up, what the app tells the user, and which storage location stays
 * active afterwards. Every test starts from a reset stub server and a fresh process, with a fake
 * MediaStore provider and a fake document-tree provider registered so the files in each can be
 * read back. Small helpers chain the user's steps: download a remix from its row, answer the
 * folder picker or pick the default, then confirm the move and close its summary. Free space is
 * set with Device.primaryVolume before a move is asked for.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Device.app;
import static dk.dallaza.rko.Device.remix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.activity.RKOPreferenceActivity;
import dk.dallaza.rko.db.RKOQueryHelper;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.media.storage.CustomSelectedSafLocation;
import dk.dallaza.rko.media.storage.MediaStoreStorageLocation;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import stubs.StubServer;

/** J25: choosing the download location in Settings and moving the downloads there. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {Device.PostingResultReceiver.class, Device.StatvfsOs.class})
public class DownloadLocationTest {

    // File name under which remix 207's mp3 sits both in the stub server's data folder and in
    // whichever fake provider holds the download; the tests compare bytes stored at this key.
    private static final String MONTY = "Nordic_Fuzz_Unit_Monty_on_the_Run_Metal.mp3";
    // Both providers are registered anew in setUp, so each test starts with its own instances.
    private Device.MediaStoreProvider mediaStore;
    private Device.TreeProvider folder;
    // Launched by each test or by downloadIntoCustomFolder; download() reads it, so the app must
    // be launched first.
    private RKOMainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The server and the process are reset before the providers are registered, and every test
        // builds on that order.
        StubServer.reset();
        Device.freshProcess();
        mediaStore = Device.MediaStoreProvider.register();
        folder = Device.TreeProvider.register();
    }

    private void download() {
        // Taps remix 207's download icon, runs the service that the tap started, then polls until
        // the remix reports it is downloaded.
        ListScreen.row(activity, remix(207)).findViewById(R.id.downloadImageView).performClick();
        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(207).isDownloaded());
    }

    /** Chooses "Select Custom" in Settings and answers the document-tree picker with the folder. */
    private ActivityController<RKOPreferenceActivity> pickCustomFolder() {
        ActivityController<RKOPreferenceActivity> settings = Device.openSettings(activity);
        Device.choose(settings.get(), "pref_download_location", "Select Custom");
        // The picker must be asked for a document tree; the result below answers that same request
        // intent.
        ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker covers Settings while the user picks.
        settings.pause();
        // The reply carries the fake tree URI with read and write grant flags, in the form a real
        // picker returns.
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Device.TreeProvider.treeUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Resuming after the result is delivered replays the return from the picker, and the toast
        // then confirms that the folder was taken.
        settings.resume();
        assertTrue(ShadowToast.showedToast("Custom download location selected"));
        // The controller is handed back still open, because callers either wait for Settings to
        // finish or go on to answer a move dialog.
        return settings;
    }

    private ActivityController<RKOPreferenceActivity> chooseMediaStore() {
        // Nothing is asserted here because the outcome differs by test: a move dialog, a no-space
        // error, or a cancel.
        ActivityController<RKOPreferenceActivity> settings = Device.openSettings(activity);
        Device.choose(settings.get(), "pref_download_location", "Default (Media Store)");
        return settings;
    }

    /** Confirms the move and closes its summary, after which Settings finishes and Android ends it. */
    private static void confirmMove(ActivityController<RKOPreferenceActivity> settings) {
        ListScreen.press(Device.dialog("Move downloaded remixes"), DialogInterface.BUTTON_POSITIVE);
        Dialog done = Device.dialog("Remixes moved");
        // The summary text is fixed at one file and 0 MB, so confirmMove fits only the tests that
        // move a single stub download.
        assertEquals("Moved 1 files (0 MB).", Device.messageOf(done));
        ListScreen.press(done, DialogInterface.BUTTON_NEUTRAL);
        // Settings finishes itself once the summary is closed; the controller then takes it to
        // destroyed, as the system would.
        AppDriver.waitFor(settings.get()::isFinishing);
        settings.pause().stop().destroy();
    }

    /** Picks the custom folder while there is nothing to move, then downloads a remix into it. */
    private void downloadIntoCustomFolder() {
        activity = AppDriver.launch();
        // With nothing downloaded yet no move dialog appears, so Settings finishes at once and the
        // next download goes straight into the folder.
        ActivityController<RKOPreferenceActivity> settings = pickCustomFolder();
        AppDriver.waitFor(settings.get()::isFinishing);
        settings.pause().stop().destroy();
        download();
    }

    @Test
    public void choosingCustomFolderOrMediaStoreMovesTheDownloadsThere() throws Exception {
        // Expected bytes are read from the stub server's data and compared with what lands in each
        // provider after a move.
        byte[] mp3 = Files.readAllBytes(Paths.get("stubs/data/mp3", MONTY));
        activity = AppDriver.launch();
        // Gives the primary volume 1 << 20 (1,048,576) units of free space, which the later move
        // checks do not reject.
        Device.primaryVolume(1 << 20);
        download();

        // First move goes from the MediaStore to the folder; an empty MediaStore afterwards shows
        // the file was moved, not copied.
        confirmMove(pickCustomFolder());
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation() instanceof CustomSelectedSafLocation);
        assertArrayEquals(mp3, folder.contents().get(MONTY));
        assertTrue(mediaStore.contents().isEmpty());

        // Second move goes back again, from the folder to the MediaStore.
        confirmMove(chooseMediaStore());
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation() instanceof MediaStoreStorageLocation);
        assertTrue(folder.contents().isEmpty());
        assertArrayEquals(mp3, mediaStore.contents().get(MONTY));
        // The database row keeps the same local file name as the remix model, and the active
        // location finds the file under that name.
        String stored = new RKOQueryHelper(app()).getRemixes().get(0).getLocalFileName();
        assertEquals(remix(207).getLocalFileName(), stored);
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation().exists(stored));
    }

    @Test
    public void notEnoughSpaceSaysSoAndReverts() throws Exception {
        downloadIntoCustomFolder();
        // Zero free space on the primary volume, so the switch to the MediaStore is refused before
        // any move dialog is shown.
        Device.primaryVolume(0); // full

        RKOPreferenceActivity settings = chooseMediaStore().get();
        Dialog error = Device.dialog("Error");
        assertEquals("Not enough free space at the new location.", Device.messageOf(error));
        assertTrue(ShadowToast.showedToast("Download location not changed"));
        AppDriver.waitFor(settings::isFinishing);
        // After the refusal the custom folder stays active, the preference still reads Custom, and
        // the file is left where it was.
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation() instanceof CustomSelectedSafLocation);
        assertEquals("Custom", RKOPreferences.getInstance(app()).getSelectedDownloadLocationValue());
        assertTrue(folder.contents().containsKey(MONTY));
    }

    @Test
    public void cancelledMoveDialogReverts() throws Exception {
        downloadIntoCustomFolder();
        Device.primaryVolume(1 << 20);
        chooseMediaStore();
        // Dismisses the dialog without pressing a button; the revert toast comes later, hence
        // waitFor.
        Device.dialog("Move downloaded remixes").cancel();
        AppDriver.waitFor(() -> ShadowToast.showedToast("Download location not changed"));
        assertEquals("Custom", RKOPreferences.getInstance(app()).getSelectedDownloadLocationValue());
    }

    @Test
    public void failedMoveSaysSoAndReverts() throws Exception {
        downloadIntoCustomFolder();
        // The user has removed the file with a file manager.
        Files.delete(Paths.get(folder.folder.getPath(), MONTY));
        Device.primaryVolume(1 << 20);

        RKOPreferenceActivity settings = chooseMediaStore().get();
        ListScreen.press(Device.dialog("Move downloaded remixes"), DialogInterface.BUTTON_POSITIVE);
        Dialog error = Device.dialog("Error");
        // When none of the files moves, the location is left unchanged and the error says so.
        assertEquals("No remixes could be moved. The download location was not changed.", Device.messageOf(error));
        ListScreen.press(error, DialogInterface.BUTTON_NEUTRAL);

        assertTrue(ShadowToast.showedToast("Download location not changed"));
        AppDriver.waitFor(settings::isFinishing);
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation() instanceof CustomSelectedSafLocation);
        assertEquals("Custom", RKOPreferences.getInstance(app()).getSelectedDownloadLocationValue());
    }

    @Test
    public void downloadGoneFromMediaStoreSaysMoveFailed() throws Exception {
        activity = AppDriver.launch();
        Device.primaryVolume(1 << 20);
        download();
        // The user has removed the file with a file manager.
        mediaStore.files.clear();

        // Here pickCustomFolder is followed by a move dialog, since one download exists; the
        // controller is not finished in this test.
        pickCustomFolder();
        ListScreen.press(Device.dialog("Move downloaded remixes"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No remixes could be moved. The download location was not changed.", Device.messageOf(Device.dialog("Error")));
    }

    @Test
    public void partlyFailedMoveSaysSoAndKeepsTheNewLocation() throws Exception {
        // Two downloads are in the folder and only the first one's file is deleted, so one of the
        // two moves succeeds.
        downloadIntoCustomFolder();
        ListScreen.row(activity, remix(203)).findViewById(R.id.downloadImageView).performClick();
        Device.runStartedDownload();
        AppDriver.waitFor(() -> remix(203).isDownloaded());
        Files.delete(Paths.get(folder.folder.getPath(), MONTY));
        Device.primaryVolume(1 << 20);

        RKOPreferenceActivity settings = chooseMediaStore().get();
        ListScreen.press(Device.dialog("Move downloaded remixes"), DialogInterface.BUTTON_POSITIVE);
        Dialog error = Device.dialog("Error");
        assertEquals("Some remixes could not be moved.", Device.messageOf(error));
        ListScreen.press(error, DialogInterface.BUTTON_NEUTRAL);

        AppDriver.waitFor(settings::isFinishing);
        // With a partial success the new location is kept: the preference reads Default_Modern and
        // remix 203 is found there.
        assertEquals("Default_Modern", RKOPreferences.getInstance(app()).getSelectedDownloadLocationValue());
        assertTrue(RKOMediaStorage.INSTANCE.getActiveStorageLocation().exists(remix(203).getLocalFileName()));
    }
}
