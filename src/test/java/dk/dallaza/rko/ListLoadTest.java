/*
 * Tests the list screen's first load. It covers newest-first order and the 50-row first page, new
 * badges relative to the stored newest id, and marking downloaded rows in the online list. It also
 * covers a reload during loading, the upgrade of a version 1 database, offline fallback when the
 * stub server is unavailable or stopped, a changed CSV format, and the first-run tip. Each test
 * resets the server and the process. tearDown restarts the server and ends the process, so a test
 * that stops the server does not leave it stopped for the next one.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.db.RKOContentProvider;
import dk.dallaza.rko.helpers.RKOPreferences;
import stubs.StubServer;

/** J1, J33, J35, J21: the list screen's load at start. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListLoadTest {

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        Device.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Some tests stop the stub server, so it is started again here.
        StubServer.start();
        endProcess();
    }

    @Test
    public void loadsOnlineListNewestFirstWithNewBadgesAndDownloads() {
        // With 205 stored as the newest seen, badges are expected on the first two rows only, and
        // afterwards the stored value becomes 207, the first row's remix.
        RKOPreferences.getInstance(app()).setNewestInAppRkoId(205);
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);

        RKOMainActivity activity = AppDriver.launch();

        RemixListAdapter adapter = adapter(activity);
        // The first page holds 50 of the server's 62 remixes.
        assertEquals(50, adapter.getCount());
        assertEquals(62, adapter.getTotalCount());
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue(adapter.getItem(i - 1).getPublishDate() >= adapter.getItem(i).getPublishDate());
        }
        assertEquals("Monty on the Run (Metal Mix)", firstTitle(activity));
        assertEquals(View.VISIBLE, row(activity, adapter(activity).getItem(0)).findViewById(R.id.newMarker).getVisibility());
        assertEquals(View.VISIBLE, row(activity, adapter(activity).getItem(1)).findViewById(R.id.newMarker).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, adapter(activity).getItem(2)).findViewById(R.id.newMarker).getVisibility());
        assertEquals("Online: 62 remixes", bottomText(activity));
        assertEquals(1, activity.getRemixListHelper().getOfflineRemixList().size());
        // The seeded download 103 shows as downloaded within the online list.
        assertTrue(adapter.getRemixes().stream().filter(r -> r.getRkoId() == 103).findFirst().get().isDownloaded());
        // The next run marks nothing new: the last run's newest remix is now stored.
        assertEquals(207, RKOPreferences.getInstance(app()).getNewestInAppRkoId());
    }

    @Test
    public void reloadWhileLoadingKeepsTheNewBadges() {
        RKOPreferences.getInstance(app()).setNewestInAppRkoId(205);
        // The reload intent arrives right after this launch, while the first load is still going;
        // badges must survive the second load.
        AppDriver.launch(false);
        AppDriver.controller.newIntent(new Intent(RKOMainActivity.RELOAD_INTENT_ACTION));
        AppDriver.awaitListLoad();
        RKOMainActivity activity = AppDriver.controller.get();
        assertEquals(View.VISIBLE, row(activity, adapter(activity).getItem(0)).findViewById(R.id.newMarker).getVisibility());
    }

    @Test
    public void versionOneDatabaseIsRecreatedOnUpdate() {
        // The app was installed at database version 1, with an older table layout.
        app().deleteDatabase("rkoremixes.db");
        // A version 1 table with the old layout is written directly, then the content provider is
        // created so it opens that file and recreates it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("rkoremixes.db"), null);
        old.execSQL("create table remixes (rko_id integer primary key, track_title TEXT)");
        old.setVersion(1);
        old.close();
        Robolectric.buildContentProvider(RKOContentProvider.class).create("dk.dallaza.provider.rko");
        // The seeded row must then be readable through the recreated layout.
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);

        RKOMainActivity activity = AppDriver.launch();

        assertEquals("Commando (Trance Mix)", activity.getRemixListHelper().getOfflineRemixList().get(0).getTrackTitle());
    }

    @Test
    public void standInDownShowsDownloadedList() {
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);
        // With the server unavailable, the list falls back to downloaded remixes and explains why
        // in a toast.
        StubServer.setAvailable(false);

        RKOMainActivity activity = AppDriver.launch();

        assertTrue(activity.isShowingOfflineContent());
        assertEquals("Commando (Trance Mix)", firstTitle(activity));
        assertEquals("Network or RKO service unavailable!\nShowing downloaded remixes only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standInRefusingWithNoDownloadsGivesNoContentDialog() {
        // With the server stopped and nothing downloaded, the only way out is the exit dialog.
        StubServer.stop();

        RKOMainActivity activity = launchWithoutServer();

        AlertDialog dialog = latestAlert();
        assertEquals("No online or offline content available. RKO2Go will exit!", message(dialog));
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Pressing its neutral button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCsvVersionGivesFormatChangedDialog() {
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);
        // A CSV version other than the expected one triggers the format-changed dialog and offline
        // content; Home keeps the offline list.
        StubServer.setCsvVersion("1");

        RKOMainActivity activity = AppDriver.launch();

        assertTrue(message(latestAlert()).startsWith("The RKO database format has been changed."));
        assertTrue(activity.isShowingOfflineContent());
        choose(activity, "Home");
        assertTrue(activity.isShowingOfflineContent());
    }

    @Test
    public void firstRunTipShowsOnce() {
        AppDriver.launch();
        // Idles long enough for the tip dialog to appear.
        idle(1000);
        AlertDialog tip = latestAlert();
        assertEquals("First-time TIP!", title(tip));
        press(tip, AlertDialog.BUTTON_POSITIVE);

        AppDriver.controller.pause().stop().destroy();
        AppDriver.launch();
        idle(1000);
        // Across both launches exactly one tip dialog was shown, so the second launch shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && "First-time TIP!".equals(title((AlertDialog) d))).count());
    }
}
