package dk.dallaza.rko.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import dk.dallaza.rko.model.RemixDesc;

import java.util.HashSet;
import java.util.List;

/**
 * Utility class for accessing RKO's preferences file in a unified and easy way.
 */
public class RKOPreferences {

    public static final String PREFERENCES_FILE_NAME = "rko";

    // Constants for types of download location selection. The "legacy" prefix marks the value
    // used to select the old legacy download location.
    public static final String LEGACY_DEFAULT_DOWNLOAD_LOCATION_VALUE = "Default";
    public static final String MODERN_DEFAULT_DOWNLOAD_LOCATION_VALUE = "Default_Modern";
    public static final String MODERN_CUSTOM_DOWNLOAD_LOCATION_VALUE = "Custom";

    // Keys for actual preferences that need to be stored.
    public static final String SELECTED_DOWNLOAD_LOCATION_KEY = "pref_download_location";
    public static final String CUSTOM_SAF_LOCATION_PATH_KEY = "custom_saf_location_path";
    public static final String MEDIA_STORE_LOCATION_PATH_KEY = "pref_media_store_location_path";

    public static final String PREVIEWED_TRACKS_KEY = "previewedTracks";

    private final SharedPreferences preferences;
    private final HashSet<Long> previewedTracks = new HashSet<>();
    /**
     * Lazily created singleton; the first caller's context is the one whose preferences are used,
     * and creation is not synchronized.
     */
    private static RKOPreferences instance;

    private RKOPreferences(Context context) {
        preferences = context.getSharedPreferences( PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
        loadPreviewedTracks();
    }

    public static RKOPreferences getInstance(Context context) {
        if( instance == null ) {
            instance = new RKOPreferences(context);
        }
        return instance;
    }

    private void loadPreviewedTracks() {
        // An empty stored value splits into a single empty string, which the loop skips.
        String previewedTrackRkoIds[] = preferences.getString( PREVIEWED_TRACKS_KEY, "" ).split(",");
        for( String previewedTrackRkoId : previewedTrackRkoIds ) {
            // Happens if no stored preferences are available yet.
            if( previewedTrackRkoId.isEmpty() ) {
                continue;
            }

            // Long.decode also accepts hex and octal prefixes; a malformed entry throws and aborts
            // construction.
            long rko_id = Long.decode(previewedTrackRkoId);
            previewedTracks.add( rko_id );
        }
    }

    /**
     * Only updates memory; nothing is persisted until commitPreviewInformation is called.
     */
    public void markTrackAsPreviewed(RemixDesc remix) {
        previewedTracks.add( remix.getRkoId() );
        remix.setPreviewed( true );
    }

    public boolean isTrackPreviewed(long rkoId ) {
        return previewedTracks.contains( rkoId );
    }

    public void updatePreviewInfo(List<RemixDesc> remixes) {
        for( RemixDesc remix : remixes ) {
            if( isTrackPreviewed( remix.getRkoId() ) ) {
                remix.setPreviewed(true);
            }
        }
    }

    /**
     * Writes ids as a comma-separated list with a trailing comma, e.g. {5, 12} gives "5,12," in
     * set order; loadPreviewedTracks skips the empty last piece.
     */
    public void commitPreviewInformation() {

        StringBuilder previewedTrackBuilder = new StringBuilder();
        for( Long rkoId : previewedTracks ) {
            previewedTrackBuilder.append( rkoId.toString() );
            previewedTrackBuilder.append( "," );
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREVIEWED_TRACKS_KEY, previewedTrackBuilder.toString() );
        // Uses synchronous commit, unlike the other setters, which use apply.
        editor.commit();
    }

    /**
     * Flag indicating whether the first run screen has been
     * shown yet or not.
     */
    private static final String FIRST_RUN = "firstRun";
    public void setFirstRunCommenced()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_RUN, false);
        editor.apply();
    }

    public boolean isFirstRun()
    {
        // Defaults to true, so a fresh install counts as a first run until setFirstRunCommenced is
        // called.
        return preferences.getBoolean(FIRST_RUN, true);
    }

    /**
     * The RKO ID of the newest remix present in the in-app database.
     */
    private static final String NEWEST_IN_APP_RKO_ID = "newestInAppRkoId";
    public void setNewestInAppRkoId(long id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(NEWEST_IN_APP_RKO_ID, id);
        editor.apply();
    }

    public long getNewestInAppRkoId() {
        // -1 means no id has been stored yet.
        return preferences.getLong(NEWEST_IN_APP_RKO_ID, -1);
    }

    /**
     * The RKO ID of the last remix found by the scanner.
     */
    private static final String NEWEST_SCANNER_RKO_ID = "newestScannerRkoId";
    public void setNewestScannerRkoId(long id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(NEWEST_SCANNER_RKO_ID, id);
        editor.apply();
    }

    public long getNewestScannerRkoId() {
        return preferences.getLong(NEWEST_SCANNER_RKO_ID, -1);
    }

    /**
     * How often to scan for new tracks.
     */
    private static final String SCAN_FREQUENCY = "pref_scan_frequency";
    public String getNewTrackScanFrequency() {
        // Stored as a string, so callers must parse it; "0" is returned when unset.
        return preferences.getString(SCAN_FREQUENCY, "0");
    }

    /**
     * Whether or not to scan for new tracks and display a Notification if any are found.
     */
    private static final String NOTIFICATIONS_ENABLED = "pref_notifications_enabled";
    public boolean getNewTrackScanEnabled() {
        return preferences.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Helper method to get the currently selected download location setting value.
     */
    public String getSelectedDownloadLocationValue() {
        // Null means the user has not picked a location yet.
        return preferences.getString( SELECTED_DOWNLOAD_LOCATION_KEY, null );
    }

    public void setSelectedDownloadLocationValue(String value) {
        preferences.edit().putString( SELECTED_DOWNLOAD_LOCATION_KEY, value ).apply();
    }

    /**
     * Helper methods for getting and setting the location path of where a user has set up to store
     * RKO downloads using the Storage Access Framework.
     */
    public void setCustomSafLocation(String safUri) {
        preferences.edit().putString( CUSTOM_SAF_LOCATION_PATH_KEY, safUri ).apply();
    }

    public String getCustomSafLocation() {
        return preferences.getString( CUSTOM_SAF_LOCATION_PATH_KEY, null );
    }

    /**
     * Helper methods for getting and setting the location path of where a user has set up to store
     * RKO downloads in MediaStore.
     */
    public void setMediaStoreLocation(String safUri) {
        preferences.edit().putString( MEDIA_STORE_LOCATION_PATH_KEY, safUri ).apply();
    }

    public String getMediaStoreLocation() {
        return preferences.getString( MEDIA_STORE_LOCATION_PATH_KEY, null );
    }
}
