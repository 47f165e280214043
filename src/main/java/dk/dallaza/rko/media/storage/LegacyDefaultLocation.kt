/*
 * Keeps tracks as plain files in a directory on shared storage whose path joins two string
 * resources, creating that directory on construction. Tracks are written with FileOutputStream and
 * are read, sized, checked and deleted through java.io.File. A track's playback URI is its bare
 * file path. After a write, addToSystemMediaLibrary asks the media scanner to index the file, and
 * removeFromSystemMediaLibrary deletes its MediaStore audio row by matching the absolute path.
 */
package dk.dallaza.rko.media.storage

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import dk.dallaza.rko.R
import dk.dallaza.rko.util.getAvailableSpace
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.text.Regex

class LegacyDefaultLocation(
    val context: Context
) : RKOStorageLocation() {

    companion object {
        private const val TAG = "LegacyDefaultLocation"
    }

    /**
     * Declared above the init block because Kotlin runs initializers in source order; below it,
     * path would still be null when init reads it.
     */
    override val path: String = context.getString(R.string.local_path_sd_card) +
        context.getString(R.string.local_path_download_folder)

    init {
        val audioRootDir = File(path)
        if (!audioRootDir.exists()) {
            audioRootDir.mkdirs()
        }
    }

    override val freeSpaceBytes: Long? get() {
        return getAvailableSpace(path)
    }

    override fun getFileSize(trackName: String): Long {
        return File(path, trackName).length()
    }

    /**
     * The file is written under the sanitized name, e.g. "My Song (1).mp3" becomes
     * "My_Song__1_.mp3", and the handle carries that path. FileOutputStream truncates an existing
     * file of that name.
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
     * True when the file is already absent, so a repeated delete still counts as success.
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
        // The scan runs asynchronously, so this returns before the callback logs whether indexing
        // worked.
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
     * Matches rows whose DATA column equals the absolute path and deletes only the first match; a
     * null cursor or no match removes nothing.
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

        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id =
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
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
