/*
 * Keeps tracks as plain files in the download folder on the first removable storage volume. That
 * path comes from LegacyStorageHelper and is null when no such volume exists. Reading path during
 * construction computes it at once and creates the directory when a volume was found. Writing,
 * reading, sizing, deleting, the playback URI and the media library steps follow the same
 * file-based approach as LegacyDefaultLocation, and new tracks get sanitized names.
 */
package dk.dallaza.rko.media.storage

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import dk.dallaza.rko.util.getAvailableSpace
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.text.Regex

class LegacySDCardLocation(
    val context: Context,
) : RKOStorageLocation() {

    companion object {
        private const val TAG = "LegacySDCardLocation"
    }

    /**
     * Computed once, on first access, which the init block below forces during construction.
     */
    override val path: String? by lazy {
        val legacyStorageHelper = LegacyStorageHelper(context)
        legacyStorageHelper.legacyRemovablePath
    }

    /**
     * With no removable volume nothing is created and path stays null.
     */
    init {
        path?.let { pathNonNullValue ->
            val audioRootDir = File(pathNonNullValue)
            if (!audioRootDir.exists()) {
                audioRootDir.mkdirs()
            }
        }
    }

    /**
     * File.length returns 0 when the file doesn't exist.
     */
    override fun getFileSize(trackName: String): Long {
        return File(path, trackName).length()
    }

    /**
     * Null when there is no removable volume, rather than a size of zero.
     */
    override val freeSpaceBytes: Long? get() {
        return path?.let { getAvailableSpace(it) }
    }

    /**
     * Sanitizes first, e.g. "a b.mp3" is written as "a_b.mp3"; FileOutputStream throws
     * FileNotFoundException when the file can't be opened for writing.
     */
    override fun insert(trackName: String): TrackInsertHandle {
        val sanitizedTrackName = sanitizeFileName(trackName)
        val path = this.path + "/" + sanitizedTrackName
        val stream = FileOutputStream(path)
        return TrackInsertHandle(stream, path)
    }

    override fun read(trackName: String): FileInputStream {
        return FileInputStream(File(path, trackName))
    }

    /**
     * True when the file is already absent, so a repeated delete still succeeds.
     */
    override fun delete(trackName: String): Boolean {
        val file = File(path, trackName)
        return if (file.exists()) {
            file.delete()
        } else {
            true
        }
    }

    override fun exists(trackName: String): Boolean = File(path, trackName).exists()

    override fun getPlaybackUri(trackName: String): Uri {
        return Uri.parse("$path${File.separator}$trackName")
    }

    override fun addToSystemMediaLibrary(trackName: String) {
        val fileToScan = File(path, trackName).toString()
        // The scan is asynchronous; the callback only logs the outcome.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(fileToScan),
            arrayOf("audio/mpeg")
        ) { path, uri ->
            if (uri != null) {
                Log.i(TAG, "Successfully added file: $path to media library as: $uri")
            } else {
                Log.e(TAG, "Media scanner was unable to scan our file: $path")
            }
        }
    }

    /**
     * Deletes the first MediaStore audio row whose DATA equals the file's absolute path; a null
     * cursor or no match removes nothing.
     */
    override fun removeFromSystemMediaLibrary(trackName: String) {
        val pathToFilter = path + "/" + trackName
        val filterArgs = arrayOf(pathToFilter)
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Files.FileColumns.RELATIVE_PATH
        )

        val uriExternal = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(
            uriExternal,
            projection,
            MediaStore.Files.FileColumns.DATA + "=?",
            filterArgs,
            null
        )

        cursor?.use {
            if (it.moveToFirst()) {
                val id =
                    it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val msgDeleteUri:
                    Uri = ContentUris.withAppendedId(uriExternal, id)
                contentResolver.delete(msgDeleteUri, null, null)
            }
        }
    }

    /**
     * Replaces every character except ASCII letters, digits, '.' and '-' with '_'.
     */
    private fun sanitizeFileName(fileName: String): String {
        return fileName.replace(Regex("[^a-zA-Z0-9.\\-]"), "_")
    }
}
