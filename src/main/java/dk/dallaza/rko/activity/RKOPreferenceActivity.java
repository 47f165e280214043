/*
 * Settings screen that keeps its preferences in the private "rko" shared-preferences file and
 * reacts when they change. On creation it styles the action bar, inflates the preference XML,
 * shows the app version under the credits entry, and fills the download-location list with choices
 * that depend on the storage mode RKOMediaStorage reports. While resumed it listens for preference
 * changes: it reschedules or cancels the new-track scan worker and hands download-location choices
 * to the storage singleton, which also receives every activity result. It copies its own lifecycle
 * into a LifecycleRegistry so that it can act as a LifecycleOwner.
 */
package dk.dallaza.rko.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import de.psdev.licensesdialog.LicensesDialog;

import dk.dallaza.rko.R;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.media.storage.LegacyDefaultLocation;
import dk.dallaza.rko.media.storage.LegacyStorageHelper;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.scanner.ScanForNewTracksWorker;
import dk.dallaza.rko.util.DialogUtils;
import dk.dallaza.rko.widget.AppCompatPreferenceActivity;

import org.apache.commons.lang.StringUtils;

public class RKOPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, LifecycleOwner {

    /**
     * The download-location value as read in onCreate, before the change listener is registered,
     * so it holds the choice the screen opened with.
     */
    private String selectedDownloadLocationValueOnStartup;
    /**
     * Each lifecycle callback sets its state by hand, and getLifecycle returns it, so components
     * observing this owner see CREATED, STARTED, RESUMED and DESTROYED in step with the activity.
     */
    private LifecycleRegistry lifecycleRegistry;

    private final RKOMediaStorage rkoStorage = RKOMediaStorage.INSTANCE;
    /**
     * Created in onCreate because it takes the activity as its argument; populateDownloadLocation
     * uses it for the value of the external legacy entry.
     */
    private LegacyStorageHelper legacyStorageHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        legacyStorageHelper = new LegacyStorageHelper(this);
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        setupToolbar();

        PreferenceManager manager = getPreferenceManager();
        // The name and mode must be set before addPreferencesFromResource, so that the inflated
        // preferences read and write the "rko" file instead of the default shared preferences; the
        // listener registered in onResume also watches this file.
        manager.setSharedPreferencesName("rko");
        manager.setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.preferences);


        setupVersion();
        // Must run after the XML is inflated, because it looks up the "pref_download_location"
        // preference defined there.
        populateDownloadLocation();
    }

    public String getSelectedDownloadLocationValueOnStartup() {
        return selectedDownloadLocationValueOnStartup;
    }

    private void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.logo_gradient, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in setupToolbar just closes this screen; it does not navigate to a
        // parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            findPreference("credits").setSummary("App version: " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Doesn't happen
        }
    }

    private void populateDownloadLocation() {
        ListPreference listPreference = (ListPreference)findPreference("pref_download_location");

        // Read before the entries are replaced below; the stored value itself is not changed here.
        selectedDownloadLocationValueOnStartup = listPreference.getValue();



        String[] entries;
        String[] entryValues;
        // There are three cases. With legacy storage on the default legacy location, the list
        // offers legacy default, Media Store default and custom. With legacy storage on another
        // location, the second value comes from LegacyStorageHelper. Otherwise only Media Store
        // default and custom are offered. Labels and stored values are matched by array index.
        if (rkoStorage.getUsesLegacyStorage()) {
            // Todo: Localize strings
            if (rkoStorage.getActiveStorageLocation() instanceof LegacyDefaultLocation) {
                entries = new String [] {"Default (Legacy) ", "Default (Media Store)", "Select Custom" };
                entryValues = new String[] {"Default", "Default_Modern", "Custom"};
            } else {
                entries = new String[] {"Default (Media Store)", "External storage (Legacy)", "Select Custom"};
                entryValues = new String[] {"Default_Modern", legacyStorageHelper.getLegacyRemovablePrefsValue(), "Custom" };
            }
        } else {
            entries = new String[] {"Default (Media Store)", "Select Custom"};
            entryValues = new String[] {"Default_Modern", "Custom"};
        }

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returning true consumes the click, so the base class does nothing more for the credits
        // and licences keys.
        if (StringUtils.equals(preference.getKey(), "credits")) {
            DialogUtils.showAboutDialog(this);
            return true;
        }

        if (StringUtils.equals(preference.getKey(), "licences")) {
            // Shows the notices bundled as a raw resource plus this app's own license.
            new LicensesDialog.Builder(this)
                    .setNotices(R.raw.notices)
                    .setIncludeOwnLicense(true)
                    .build()
                    .show();
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Values are read through RKOPreferences, not through the sharedPreferences argument.
        RKOPreferences prefs = RKOPreferences.getInstance(this);

        if (StringUtils.equals(key, "pref_notifications_enabled")) {
            // Changing the notification setting starts or stops the periodic scan, according to
            // whether new-track scanning is now enabled.
            if (prefs.getNewTrackScanEnabled()) {
                ScanForNewTracksWorker.scheduleScan(this);
            } else {
                ScanForNewTracksWorker.cancelScan(this);
            }
        }

        if (StringUtils.equals(key, "pref_scan_frequency")) {
            // Rescheduling makes a new scan frequency take effect.
            ScanForNewTracksWorker.scheduleScan(this);
        }

        if (StringUtils.equals(key, "pref_download_location")) {
            // Only "Custom" and "Default_Modern" trigger work here; choosing either legacy entry
            // only stores the value.
            if (TextUtils.equals("Custom", prefs.getSelectedDownloadLocationValue())) {

                rkoStorage.requestCustomSAFLocation(this);

            } else if (TextUtils.equals("Default_Modern", prefs.getSelectedDownloadLocationValue())) {

                rkoStorage.onDefaultStorageSelected(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        // Registered only while resumed and removed in onPause, so changes are handled only while
        // this screen is in the foreground; the two calls must stay paired.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops back to STARTED to mirror leaving the RESUMED state.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded whatever its request code, so requests that the storage
        // singleton starts through this activity can reach it.
        rkoStorage.onActivityResult(this, requestCode, resultCode, data);

    }
}
