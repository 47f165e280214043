/*
 * Runs the app's periodic "DailyScanForNewRemixes" work through WorkManager's test driver, then
 * checks the notification it posts and what tapping that notification does. setUp resets
 * StubServer, starts a fresh process and installs a test WorkManager with a synchronous executor,
 * so queued work runs on the calling thread once the driver releases it. The test launches the
 * main activity and moves the app to the background. It then marks the scan's constraints and
 * period as met, and reads notification 444, the saved newest id, and the reload intent the
 * notification starts.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.helpers.RKOPreferences;
import stubs.StubServer;

/** J24: the background scanner as WorkManager runs it, and its notification. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScannerTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        StubServer.reset();
        Device.freshProcess();
        // The test WorkManager has to exist before AppDriver.launch, because the scan is found
        // enqueued in it right after the launch.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The device's part when the user has left the app: its process is no longer in front. */
    private static void appInBackground() {
        // Pausing and stopping the activity, then reporting this process as IMPORTANCE_CACHED,
        // makes the app look as if it is not in front to code that asks ActivityManager for
        // running processes.
        AppDriver.controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), new String[]{app().getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The single-entry list replaces whatever processes the shadow reported before.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void scannerAnnouncesNewRemixesAndItsNotificationReloadsTheList() throws Exception {
        RKOMainActivity activity = AppDriver.launch();
        // The adapter shown now is kept so the end of the test can check that the reload replaced
        // it.
        RemixListAdapter shown = activity.getRemixListAdapter();
        // The scanner's last run saw remix 202; 203, 206 and 207 have come since.
        RKOPreferences.getInstance(app()).setNewestScannerRkoId(202);
        appInBackground();

        // Index 0 is the one entry under the unique work name.
        UUID scan = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("DailyScanForNewRemixes").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        // Periodic work under the test driver runs only after both its constraints and its period
        // delay are marked as met.
        driver.setAllConstraintsMet(scan);
        driver.setPeriodDelayMet(scan);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Polls until notification id 444 has been posted.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(444) != null);

        Notification notification = shadowOf(manager).getNotification(444);
        // With 202 saved as the last id seen, the three later remixes 203, 206 and 207 give the
        // count of 3. The saved id then moves to the newest, 207.
        assertEquals("3 new C64 remixes available!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The titles are joined with ", " and with " & " before the last one, and the text ends
        // with a full stop.
        assertEquals("\"Monty on the Run (Metal Mix)\" by Nordic Fuzz Unit, \"Sanxion (Orchestral Mix)\" by Jonna Vektor"
                        + " & \"Last Ninja (Metal Mix)\" by Nordic Fuzz Unit.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(207, RKOPreferences.getInstance(app()).getNewestScannerRkoId());

        // Robolectric records the started activity instead of starting it, so its intent is read
        // back and delivered to the activity by hand.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        assertEquals(RKOMainActivity.RELOAD_INTENT_ACTION, tapped.getAction());
        // restart followed by newIntent hands the reload action to the same activity instance, and
        // awaitListLoad waits until its list has loaded again.
        AppDriver.controller.restart().newIntent(tapped);
        AppDriver.awaitListLoad();
        // A different adapter object shows that the list was rebuilt rather than kept.
        assertNotSame(shown, activity.getRemixListAdapter());
    }
}
