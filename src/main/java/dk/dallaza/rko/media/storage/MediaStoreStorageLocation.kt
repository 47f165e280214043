/*
 * Stores recorded tracks through Android's MediaStore. insert adds a row to the external audio
 * collection, opens an output stream for it, and on the first insert saves that row's URI minus
 * its last segment in preferences as path. exists and getPlaybackUri build URIs from that saved
 * path, so they only reach real rows after an insert has run. read, getFileSize and delete instead
 * append the track name to the external files collection URI. Before Android Q, getContentValues
 * also creates the file in the public Music directory.
 */
package dk.dallaza.rko.media.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import dk.dallaza.rko.helpers.RKOPreferences
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class MediaStoreStorageLocation(val context: Context) : RKOStorageLocation() {
    private val preferences: RKOPreferences by lazy {
        RKOPreferences.getInstance(context)
    }

    override val path: String get() {
        // Until an insert saves a location, path is the literal NOT_INITIATED, so URIs built from
        // it will not match any row.
        return preferences.mediaStoreLocation ?: "NOT_INITIATED"
    }

    @Throws(IOException::class)
    override fun insert(trackName: String) : TrackInsertHandle? {
        val contentValues = getContentValues(trackName)
        var writeUri = context.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues
        )

        // A null URI from the resolver means no path is saved and null is returned; otherwise the
        // path is saved before the output stream is opened.
        return writeUri?.let {
            updatePath(writeUri)
            TrackInsertHandle(
                context.contentResolver.openOutputStream(writeUri),
                writeUri.toString()
            )
        }
    }

    override fun read(trackName: String) : InputStream? {
        val contentResolver = context.contentResolver

        return try {
            // trackName becomes the last URI segment. A FileNotFoundException from the resolver
            // yields null instead of propagating.
            val uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), trackName)
            contentResolver.openInputStream(uri)
        } catch (ex: FileNotFoundException) {
            null
        }
    }

    override fun getFileSize(trackName: String): Long {
        try {
            context.contentResolver.openFileDescriptor(
                Uri.withAppendedPath(
                    MediaStore.Files.getContentUri("external"),
                    trackName
                ), "r")?.use {
                    // use closes the descriptor as statSize is returned.
                    return it.statSize
            }
        } catch (ex: FileNotFoundException) {
            // A track missing from the media store falls through to zero below.
        }
        // Zero covers a missing track or a descriptor the resolver could not open, so an absent
        // track and an empty one look alike.
        return 0
    }

    protected override fun delete(trackName: String): Boolean {
        val contentResolver = context.contentResolver
        val rowsDeleted = contentResolver.delete(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), trackName), null, null)

        // Success means at least one row was removed.
        return rowsDeleted > 0
    }

    protected override fun addToSystemMediaLibrary(trackName: String) {

    }
    protected override fun removeFromSystemMediaLibrary(trackName: String) {

    }

    override fun exists(trackName: String): Boolean {
        val mediaStoreFileUri = path + File.separator + trackName

        try {
            context.contentResolver.query(Uri.parse(mediaStoreFileUri), null, null, null, null)?.use { cursor ->
                return cursor.count > 0
            }
            // A null cursor reports false, as does an UnsupportedOperationException from the
            // resolver.
            return false
        } catch (e: UnsupportedOperationException) {
            return false
        }
    }

    override fun getPlaybackUri(trackName: String): Uri {
        return Uri.parse(path + File.separator + trackName)
    }

    override val freeSpaceBytes: Long? get() {
        // On R and later the first non-removable volume is used. If there is none, or its
        // directory is null, the getter returns 0 rather than null.
        val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sm: StorageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumes: List<StorageVolume> = sm.getStorageVolumes()
            val primary: StorageVolume? = storageVolumes.firstOrNull { !it.isRemovable }
            if (primary != null) primary.getDirectory()?.absolutePath else null
        } else {
            Environment.getExternalStorageDirectory().absolutePath
        }

        if (volume == null) {
            return 0L
        }

        val stats = StatFs(volume)
        return stats.availableBytes
    }

    @Throws(IOException::class)
    private fun getContentValues(trackName: String): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, trackName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")

        // From Q on, RELATIVE_PATH places the row under Music. Earlier versions instead set the
        // file's absolute path in the DATA column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
        } else {
            val music: File = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC
            )
            val file: File = File(music, trackName)
            if(!file.exists()) {
                file.createNewFile()
            } else {
                // Drop the stale MediaStore entry before recreating the file
                context.contentResolver.delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                    arrayOf(trackName)
                )
                file.createNewFile()
            }

            contentValues.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        }
        return contentValues
    }

    // Remembers the collection URI of the first inserted track as the storage path
    private fun updatePath(writeUri: Uri) {
        // Later inserts keep the saved path even if their URI has a different parent.
        if(preferences.mediaStoreLocation == null) {
            preferences.mediaStoreLocation = getUriPathWithoutFilename(writeUri)
        }
    }

    private fun getUriPathWithoutFilename(uri: Uri) : String? {
        val uriString = uri.toString()

        val lastSlashIndex = uriString.lastIndexOf('/')

        return if (lastSlashIndex != -1) {
            uriString.substring(0, lastSlashIndex)
        } else {
            null
        }
    }
}
