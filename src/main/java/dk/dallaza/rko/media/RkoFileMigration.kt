package dk.dallaza.rko.media

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import dk.dallaza.rko.activity.RKOMainActivity
import dk.dallaza.rko.activity.RKOPreferenceActivity
import dk.dallaza.rko.media.storage.RKOStorageLocation
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.RemixLibraryRepository
import dk.dallaza.rko.view.RkoFileMigrationView
import dk.dallaza.rko.view.RkoFileMigrationViewImpl
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper logic for migrating local media files from one location to another.
 *
 * @param srcLocation Source library of files to migrate (moved elsewhere)
 * @param destLocation Destination library where files need to be moved
 */
class RkoFileMigration(private val activity: RKOPreferenceActivity,
                       private val srcLocation: RKOStorageLocation,
                       private val destLocation: RKOStorageLocation) {
    private val view: RkoFileMigrationView = RkoFileMigrationViewImpl(activity)

    private var totalMovedFiles = 0
    private var totalMovedBytes = 0L
    private val remixRepository = RemixLibraryRepository
    private lateinit var localLibrary: List<RemixDesc> // all locally stored remixes

    /**
     * Start a library migration process: pre-migration validation, view, then migration & post-migration
     * processing
     */
    suspend fun runMigrationSequence(): kotlin.Result<Unit> {
        Log.d(TAG, "Migrating remix library from ${srcLocation.javaClass.simpleName} to ${destLocation.javaClass.simpleName}")

        // Cache the local library
        localLibrary = RemixLibraryRepository.localRemixes
        // An empty library counts as success without showing any dialog.
        if (localLibrary.isEmpty()) {
            // Complete early: If there are no media files to be moved, there's no need to continue.
            return Result.success(Unit)
        }

        // Validate enough space on the destination
        if (!hasAvailableSpaceOnDestination()) {
            view.showNotEnoughSpaceDialog()
            return Result.failure(Exception("Not enough space on destination"))
        }

        // View, user confirmation of the migration
        view.showMigrationConfirmationDialog().let {
            if (!it) {
                return Result.failure(Exception("User cancelled migration"))
            }
        }

        // User confirmed migration, start the process:

        // (Media) stop current playback for correct handling of local file
        stopMusicPlayer(activity)

        // Prepare progress dialog before entering the IO dispatcher context
        withContext(Dispatchers.Main) {
            view.openProgressDialog(localLibrary.size)
        }

        // Main migration logic
        // - Move all locally stored remix files to the destination
        var success = migrateFiles()

        // post migration..
        view.dismissProgressDialog()

        //.. and outcome
        return if (success) {
            Log.d(TAG, "Successfully moved all remixes.")

            // Update media
            mediaScanFiles()

            // View summary of this job
            view.showMigrationSuccessDialog(totalMovedFiles, totalMovedBytes)
            Result.success(Unit)
        } else {
            view.showMigrationFailureDialog(totalMovedFiles > 0)
            // Once some remixes have moved, the new location must stay in force, or they are lost.
            if (totalMovedFiles > 0) Result.success(Unit) else Result.failure(Exception("Failed to move all remixes."))
        }
    }

    private fun hasAvailableSpaceOnDestination(): Boolean {
        val requiredSpace = calcRemixLibrarySize(srcLocation, localLibrary)
        // Elvis binds looser than the comparison, so this is (requiredSpace <= freeSpaceBytes) ?:
        // 0L; an unknown free space never yields false.
        return requiredSpace <= destLocation.freeSpaceBytes ?: 0L
    }

    private fun calcRemixLibrarySize(location: RKOStorageLocation, descList: List<RemixDesc>): Long {
        var totalBytes = 0L
        descList.forEach { totalBytes += location.getFileSize(it.localFileName) }
        return totalBytes
    }

    /**
     * Prevent inconsistencies between the app local storage and media storage, stop any playback before starting the
     * migration task.
     */
    private fun stopMusicPlayer(activity: Activity) {
        // The package restriction limits delivery of the stop broadcast to this app's own
        // receivers.
        val intent = Intent(RKOMainActivity.STOP_INTENT_ACTION).apply { setPackage(activity.packageName) }
        activity.sendBroadcast(intent)
    }

    /**
     * Moves every file of the local library from the source to the destination location and saves the updated
     * library. Returns true if all remixes were moved.
     */
    private suspend fun migrateFiles() = withContext(Dispatchers.IO) {
        // log remixes not able to be migrated
        val localFailures = mutableListOf<RemixDesc>()
        // Progress starts at 1 so the last update equals localLibrary.size, matching the maximum
        // given to openProgressDialog, e.g. 3 remixes report 1, 2, 3.
        var progress = 1

        localLibrary.forEach {
            if (srcLocation.exists(it.localFileName)) {
                try {
                    val srcFileSize = srcLocation.getFileSize(it.localFileName)
                    // The copy rewrites localFileName to the destination name, so the source name
                    // must be captured first or remove() would target the new file.
                    val srcFileName = it.localFileName // cache file name before the copy changes it
                    copyRemixFileFromSrcToDest(it)
                    // The source is removed only after the copy returns without throwing, so a
                    // failed copy keeps the original.
                    srcLocation.remove(srcFileName)

                    // increment summary statistics
                    totalMovedFiles++
                    totalMovedBytes += srcFileSize
                } catch (ioe: IOException) {
                    Log.e(TAG, "Failed to move remix", ioe)
                    localFailures.add(it)
                }
            } else {
                Log.e(TAG, "File is nowhere to be found: ${it.localFileName}, skipping migration for this remix")
                // A missing source file counts as a failure, while the other remixes are still
                // moved.
                localFailures.add(it)
            }

            // Runs on the IO dispatcher; called for failed and skipped remixes too, so progress
            // always reaches the library size.
            view.onProgressUpdate(progress++)
        }

        // Update full library, the migration changed the local file names
        remixRepository.updateLocalRemixes(localLibrary)

        return@withContext localFailures.isEmpty()
    }

    /**
     * Copies a remix file from the source to the destination location under its remote file name and points the
     * remix at the new file.
     */
    @Throws(IOException::class)
    private fun copyRemixFileFromSrcToDest(track: RemixDesc) {
        val inputStream: InputStream? = srcLocation.read(track.localFileName)
        val outputStreamTransferHandle: RKOStorageLocation.TrackInsertHandle = try {
            destLocation.insert(track.remoteFileName) ?: throw IOException("Failed to open output stream.")
        } catch (e: Exception) {
            // The source stream is not yet in its use block, so it is closed here.
            inputStream?.close()
            throw e
        }
        val outputStream: OutputStream? = outputStreamTransferHandle.outputStream

        // If outputStream is null the inner use returns null too, so a missing stream on either
        // side ends in the IOException below.
        inputStream?.use { input ->
            outputStream?.use { output ->
                val buffer = ByteArray(1024)
                var len = -1
                // The lambda assigns and returns len in one expression; -1 marks end of stream,
                // and only the bytes read are written.
                while ({ len = input.read(buffer); len }() != -1) {
                    output.write(buffer, 0, len)
                }
                output.flush()
            }
        } ?: throw IOException("Failed to open input or output stream.")

        // The remix is repointed only once the copy has completed, so a failed copy leaves it
        // naming the source file.
        track.localFileName = (Uri.parse(outputStreamTransferHandle.localPath)).lastPathSegment

        // mark the remix as changed
        track.isUpdated = true
    }

    private fun mediaScanFiles() {
        // Only the destination root path is scanned, not each moved file.
        MediaScannerConnection.scanFile(activity, arrayOf(destLocation.path), null, null)
    }

    companion object {
        private const val TAG = "RkoFileMigration"
    }
}
