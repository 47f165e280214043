/*
 * Stores tracks in a folder picked through the storage access framework, with path holding that
 * folder's tree URI string. Each call parses path again and finds a track by display name among
 * the root's children, so nothing is cached between calls. insert creates an audio/mpeg document
 * and opens a stream onto it. Later reads, deletes, size and playback lookups find that document
 * by the same name. Both media library hooks do nothing for this location.
 */
package dk.dallaza.rko.media.storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.InputStream
import java.io.OutputStream

class CustomSelectedSafLocation(
    val context: Context,
    override val path: String?
) : RKOStorageLocation() {

    companion object {
        private const val TAG = "CustomSelectedSafLocation"
    }

    override fun addToSystemMediaLibrary(trackName: String) {
        // Nothing to register for a location picked through the storage access framework
    }

    override fun removeFromSystemMediaLibrary(trackName: String) {
        // Nothing to register for a location picked through the storage access framework
    }

    /**
     * Converts the tree URI into the document URI of the tree's root so a descriptor can be
     * opened, then multiplies the blocks free to unprivileged callers by the block size; for
     * example 1000 blocks of 4096 bytes give 4,096,000. Null when the resolver gives no
     * descriptor.
     */
    override val freeSpaceBytes: Long? get() {
        val location = Uri.parse(path)
        val locationExternalPrimary = DocumentsContract
            .buildDocumentUriUsingTree(
                location,
                DocumentsContract.getTreeDocumentId(location)
            )
        context.contentResolver.openFileDescriptor(locationExternalPrimary, "r")?.use {
            val statVfs = Os.fstatvfs(it.fileDescriptor)
            return statVfs.f_bavail * statVfs.f_bsize
        }
        return null
    }

    /**
     * Zero both when the folder can't be opened and when no child has that name, so a missing
     * track reads the same as an empty one.
     */
    override fun getFileSize(trackName: String): Long {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(path))
        val track = root?.findFile(trackName)
        return track?.length() ?: 0L
    }

    /**
     * The handle's path is the decoded document URI string; when the document can't be created the
     * handle has a null stream.
     */
    override fun insert(trackName: String): TrackInsertHandle {
        val file = createFile(trackName)
        if (file?.uri != null) {
            val stream = writeFile(file.uri)
            val uriPath = Uri.decode(file.uri.toString())
            return TrackInsertHandle(stream, uriPath)
        }

        return TrackInsertHandle(null, file.toString())
    }

    override fun read(trackName: String): InputStream? {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(path))
        val document = root?.findFile(trackName)

        return if (document != null) {
            context.contentResolver.openInputStream(document.uri)
        } else {
            null
        }
    }

    /**
     * False both when no child has that name and when the provider refuses the deletion.
     */
    override fun delete(trackName: String): Boolean {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(path))
        val document = root?.findFile(trackName)

        return document?.delete() ?: false
    }

    override fun exists(trackName: String): Boolean {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(path))
        return root?.findFile(trackName) != null
    }

    /**
     * Throws instead of returning null when the folder or the track can't be resolved.
     */
    override fun getPlaybackUri(trackName: String): Uri {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(path))
        val document = root?.findFile(trackName)

        return document?.uri ?: throw RuntimeException("Track $trackName not found")
    }

    private fun createFile(fileName: String): DocumentFile? {
        val uri = Uri.parse(path)

        return DocumentFile
            .fromTreeUri(
                context,
                DocumentsContract.buildDocumentUriUsingTree(
                    uri,
                    DocumentsContract.getTreeDocumentId(uri)
                )
            )
            ?.createFile("audio/mpeg", fileName)
    }

    /**
     * Any failure to open is logged and turned into a null stream, which insert passes on in its
     * handle.
     */
    private fun writeFile(uri: Uri): OutputStream? {
        return try {
            val contentResolver = context.contentResolver
            contentResolver.openOutputStream(uri)
        } catch (e: Exception) {
            Log.e("TAG", "Error writing to file: ${e.message}")
            null
        }
    }

}
