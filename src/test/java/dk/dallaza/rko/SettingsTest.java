/*
 * Opens the settings screen from the main activity's menu and checks the Up button, the scan
 * scheduling preferences, and the credits and licences dialogs. setUp matches the scanner test:
 * StubServer is reset, a fresh process is started, and a test WorkManager with a synchronous
 * executor is installed. The scan helpers read the "DailyScanForNewRemixes" work back from that
 * WorkManager. webView searches a dialog's view tree for the WebView that shows the licence
 * notices.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dk.dallaza.rko.activity.RKOPreferenceActivity;
import stubs.StubServer;

/** J23 with J24's scheduling, J19 and J20 from the settings screen. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        StubServer.reset();
        Device.freshProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private static List<WorkInfo> scan() throws Exception {
        // get() blocks until the work infos under the unique name are available; callers read
        // index 0.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("DailyScanForNewRemixes").get();
    }

    private static long scanPeriodDays() throws Exception {
        WorkInfo info = scan().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // Asserting ENQUEUED first makes a cancelled scan fail here instead of giving a period.
        // 86_400_000 ms is one day, so a weekly interval of 604_800_000 ms gives 7 and a daily one
        // gives 1; integer division drops any remainder.
        return info.getPeriodicityInfo().getRepeatIntervalMillis() / 86_400_000L;
    }

    /**
     * A depth-first search in child index order that returns the first WebView found, or null if
     * the tree has none. The loop condition ends at once for views that are not ViewGroups.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsOpenFromThePopupMenuWithActionBarAndPreferences() {
        RKOPreferenceActivity settings = Device.openSettings(AppDriver.launch()).get();

        ActionBar bar = settings.getSupportActionBar();
        // The DISPLAY_HOME_AS_UP bit shows the Up arrow, and clicking android.R.id.home must then
        // finish the activity.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void scanPreferencesRescheduleAndCancelTheScan() throws Exception {
        RKOPreferenceActivity settings = Device.openSettings(AppDriver.launch()).get();
        // A fresh launch schedules the scan daily.
        assertEquals(1, scanPeriodDays());

        // After each choice, the first entry under the unique name must show the newly chosen
        // interval.
        Device.choose(settings, "pref_scan_frequency", "Weekly");
        assertEquals(7, scanPeriodDays());
        Device.choose(settings, "pref_scan_frequency", "Daily");
        assertEquals(1, scanPeriodDays());

        // Tapping this preference turns notifications off, which must cancel the scan work.
        Device.tapPreference(settings, "pref_notifications_enabled");
        assertEquals(WorkInfo.State.CANCELLED, scan().get(0).getState());
        // The check after relaunching shows that starting the app again does not enqueue the
        // cancelled scan anew.
        AppDriver.launch(); // the next start keeps it off
        assertEquals(WorkInfo.State.CANCELLED, scan().get(0).getState());
    }

    @Test
    public void creditsShowTheVersionAndOpenAboutAndLicencesOpenTheirDialog() {
        RKOPreferenceActivity settings = Device.openSettings(AppDriver.launch()).get();
        assertEquals("App version: 2.0.4", settings.findPreference("credits").getSummary().toString());

        Device.tapPreference(settings, "credits");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog's custom view; its first child holds the line that is checked.
        TextView first = (TextView) ((ViewGroup) shadowOf(about).getView()).getChildAt(0);
        assertEquals("Remixes of Commodore 64 music from remix.kwed.org", first.getText().toString());

        Device.tapPreference(settings, "licences");
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertEquals("Notices", Device.titleOf(licences));
        WebView notices = webView(licences.getWindow().getDecorView());
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the check
        // reads the HTML handed to the WebView rather than a rendered page.
        assertTrue(shadowOf(notices).getLastLoadDataWithBaseURL().data.contains("Android Jetpack (AndroidX)"));
    }
}
