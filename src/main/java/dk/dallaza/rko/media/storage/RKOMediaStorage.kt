/*
 * RKOMediaStorage is a singleton that picks where remix files are stored, based on a preference
 * string, and sends insert, delete and playback lookups to that location. init must run before
 * anything else: it keeps the context, gives users with no saved choice a starting value, and then
 * builds the active location. From the preference screen, picking the default location or a folder
 * from the system document-tree picker rebuilds the active location. It then starts a coroutine
 * that migrates the library from the location chosen when the screen opened. A failed migration or
 * a cancelled pick writes an earlier value back and closes the screen.
 */
package dk.dallaza.rko.media.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dk.dallaza.rko.R
import dk.dallaza.rko.activity.RKOPreferenceActivity
import dk.dallaza.rko.helpers.RKOPreferences
import dk.dallaza.rko.media.RkoFileMigration
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.RemixLibraryRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import java.io.FileNotFoundException
import java.io.IOException

object RKOMediaStorage {
    /**
     * Sent with the picker intent and compared in onActivityResult, so that only results from this
     * picker are handled.
     */
    private const val CUSTOM_SAF_LOCATION_REQUEST_CODE = 1341
    private lateinit var context: Context
    private lateinit var rkoPreferences: RKOPreferences
    /**
     * It is lateinit, so reading it before init throws UninitializedPropertyAccessException;
     * updateActiveStorageLocation replaces it each time the preference changes.
     */
    private lateinit var activeStorageLocation: RKOStorageLocation
    private lateinit var remixRepository: RemixLibraryRepository
    private lateinit var legacyStorageHelper: LegacyStorageHelper

    /**
     * The location currently used when playing back or inserting new media store files
     */
    fun getActiveStorageLocation(): RKOStorageLocation = activeStorageLocation

    /**
     * True for any value other than the two modern keys, for example "Default", a removable path
     * or null.
     */
    fun getUsesLegacyStorage() = rkoPreferences.selectedDownloadLocationValue.let {
        it != "Default_Modern" && it != "Custom"
    }
    
    /**
     * Order matters: checkLegacyUpgrade must write a preference value before
     * updateActiveStorageLocation reads it, and both need context and rkoPreferences assigned
     * first.
     */
    fun init(context: Context) {
        this.context = context
        rkoPreferences = RKOPreferences.getInstance(context.applicationContext)
        remixRepository = RemixLibraryRepository
        legacyStorageHelper = LegacyStorageHelper(context)
        checkLegacyUpgrade()
        updateActiveStorageLocation()
    }

    private fun checkLegacyUpgrade() {
        // Null means no location was ever chosen. runBlocking holds the calling thread until the
        // library is loaded. Only the first local remix is checked: if its file exists in the
        // legacy default location, "Default" is stored, otherwise "Default_Modern".
        if (rkoPreferences.selectedDownloadLocationValue == null) {
            runBlocking {
                remixRepository.loadLocalRemixLibrary()
            }
            val existingRemix = remixRepository.localRemixes.firstOrNull()
            if (existingRemix != null) {
                // Existing user. Default to the legacy default location if the remix is found there
                val legacyLocation = getStorageLocationFromPrefsValue("Default")
                if (legacyLocation.exists(existingRemix.localFileName)) {
                    Timber.d("App upgrade: Remixes found on legacy, defaulting to legacy default location")
                    rkoPreferences.selectedDownloadLocationValue = "Default"
                } else {
                    Timber.d("App upgrade: No local remix found, defaulting to modern default location")
                    rkoPreferences.selectedDownloadLocationValue = "Default_Modern"
                }
            } else {
                Timber.d("App upgrade: No local remix found, defaulting to modern default location")
                rkoPreferences.selectedDownloadLocationValue = "Default_Modern"
            }
        }
    }

    @Throws(IOException::class)
    fun insert(trackName: String): RKOStorageLocation.TrackInsertHandle? {
        return getActiveStorageLocation().insert(trackName)
    }

    /**
     * The library entry is removed even when the file removal returns false; the result reports
     * only the file removal.
     */
    fun delete(remix: RemixDesc): Boolean {
        Timber.d("Deleting remix ${remix.localFileName}")
        val removed = getActiveStorageLocation().remove(remix.localFileName)
        remixRepository.removeLocalRemix(remix)
        return removed
    }

    @Throws(FileNotFoundException::class)
    fun getPlaybackUri(remix: RemixDesc): Uri {
        // Checking first turns a missing file into FileNotFoundException instead of returning a
        // URI that points at nothing.
        if (!getActiveStorageLocation().exists(remix.localFileName)) {
            throw FileNotFoundException("Remix not found ${remix.localFileName}")
        }
        return getActiveStorageLocation().getPlaybackUri(remix.localFileName)
    }

    /**
     * Called when the user selects the default storage location
     */
    fun onDefaultStorageSelected(activity: RKOPreferenceActivity) {
        Timber.d("Default storage selected")
        updateActiveStorageLocation()
        migrateLibrary(activity)
    }

    /**
     * Launches the selection of a custom SAF location
     */
    fun requestCustomSAFLocation(activity: Activity) {
        Timber.d("Requesting custom SAF location")
        // ACTION_OPEN_DOCUMENT_TREE lets the user pick a whole directory; the read and write flags
        // ask for both grants on it.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        activity.startActivityForResult(intent, CUSTOM_SAF_LOCATION_REQUEST_CODE)
    }

    fun onActivityResult(activity: RKOPreferenceActivity, requestCode: Int, resultCode: Int, resultData: Intent?) {
        Timber.d("onActivityResult($requestCode, $resultCode, $resultData)")
        // Other request codes are ignored, so the activity can pass every result through here.
        if (requestCode == CUSTOM_SAF_LOCATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The result data contains a URI for the document or directory that
                // the user selected.
                resultData?.data?.also { uri ->
                    onSAFLocationSelected(activity, uri)
                } ?: run {
                    // Result OK but no data returned. Treat it as cancelled
                    onSAFLocationSelectionCancelled(activity)
                }
            } else {
                onSAFLocationSelectionCancelled(activity)
            }
        }
    }

    private fun onSAFLocationSelected(activity: RKOPreferenceActivity, selectedUri: Uri) {
        Timber.d("onSAFLocationSelected($selectedUri)")
        val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Taking the grant as persistable keeps access to the folder after a restart. It is done
        // before the URI is saved and used to build the custom location.
        activity.contentResolver.takePersistableUriPermission(selectedUri, takeFlags)
        rkoPreferences.customSafLocation = selectedUri.toString()
        updateActiveStorageLocation()
        Toast.makeText(context, context.getText(R.string.prefs_custom_location_selected), Toast.LENGTH_SHORT).show()
        migrateLibrary(activity)
    }

    private fun onSAFLocationSelectionCancelled(activity: RKOPreferenceActivity) {
        Timber.d("onSAFLocationSelectionCancelled()")
        // The active location has not been rebuilt at this point, so mapping it back to its key
        // restores the location that was in use before the picker opened.
        revertDownloadLocation(getActiveStorageLocation(), activity)
    }

    private fun createSAFLocation(): RKOStorageLocation {
        // Reached when the key is "Custom" but no folder URI has been stored yet.
        val uriString = rkoPreferences.customSafLocation ?: throw RuntimeException("No SAF location selected")
        return CustomSelectedSafLocation(context, uriString)
    }

    private fun updateActiveStorageLocation() {
        val prefsStorageValue = rkoPreferences.selectedDownloadLocationValue
        this.activeStorageLocation = getStorageLocationFromPrefsValue(prefsStorageValue)
        Timber.d("Updating active storage location to ${getActiveStorageLocation().javaClass.simpleName}")
        // A null path marks the location as unavailable. The user only gets a warning; the
        // location stays active.
        if (getActiveStorageLocation().path == null) {
            Toast.makeText(context, context.getText(R.string.local_storage_not_available), Toast.LENGTH_LONG).show()
        }
    }

    private fun getMigrationSrc(activity: RKOPreferenceActivity): RKOStorageLocation {
        // Because this is the value from when the screen opened, several changes on one screen
        // still migrate from that starting location.
        val srcValue = activity.selectedDownloadLocationValueOnStartup// The location that was selected when this activity was started
        return getStorageLocationFromPrefsValue(srcValue)
    }

    private fun migrateLibrary(activity: RKOPreferenceActivity) {
        val src = getMigrationSrc(activity)
        // Set up the migration task
        val migrator = RkoFileMigration(activity, src, getActiveStorageLocation())

        // The coroutine uses the activity's lifecycleScope, so it is cancelled if the activity is
        // destroyed before the migration ends.
        activity.lifecycleScope.launch {
            // Run the migration and handle errors
            migrator.runMigrationSequence().onFailure {
                // Revert the setting
                revertDownloadLocation(src, activity)
                // The revert has just written src's key, so rebuilding makes the active location
                // match src again.
                updateActiveStorageLocation()
            }.onSuccess {
                // Close the activity
                activity.finish()
            }
        }
    }

    /**
     * Reverts the setting to the old value, matching the 'revertTo'
     */
    private fun revertDownloadLocation(revertTo: RKOStorageLocation, activity: Activity) {
        Timber.d("Reverting download location to $revertTo")
        // This is the reverse of getStorageLocationFromPrefsValue. Any other location type maps to
        // legacyRemovablePath, which resolves to LegacySDCardLocation when read back unless it
        // equals one of the three keys.
        val prefsValue = when (revertTo) {
            is MediaStoreStorageLocation -> "Default_Modern"
            is CustomSelectedSafLocation -> "Custom"
            is LegacyDefaultLocation -> "Default"
            else -> legacyStorageHelper.legacyRemovablePath
        }
        rkoPreferences.selectedDownloadLocationValue = prefsValue
        Toast.makeText(activity, context.getString(R.string.prefs_download_location_reverted), Toast.LENGTH_SHORT).show()
        // Close the activity
        activity.finish()
    }

    private fun getStorageLocationFromPrefsValue(prefsStorageValue: String): RKOStorageLocation {
        // A new instance is built on every call. For example, "Default_Modern" gives
        // MediaStoreStorageLocation, while any unmatched string, such as a removable path, gives
        // LegacySDCardLocation.
        return when (prefsStorageValue) {
            "Custom" -> createSAFLocation()
            "Default_Modern" -> {
                MediaStoreStorageLocation(context)
            }
            "Default" -> {
                LegacyDefaultLocation(context)
            }
            else -> LegacySDCardLocation(context)
        }
    }
}
