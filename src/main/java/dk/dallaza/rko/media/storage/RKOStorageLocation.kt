package dk.dallaza.rko.media.storage

import android.net.Uri

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Represents a possible location where a remix may be stored,
 * tests storage volumes for availability and provides methods to
 * insert and delete songs.
 */
sealed class RKOStorageLocation {
    /**
     * Provides the human-readable path for the storage location. Note that this is not
     * necessarily a physical filename when scoped storage is involved. Use [getPlaybackUri]
     * to obtain an usable [Uri] for playback purposes.
     */
    abstract val path: String?

    /**
     * Provides available storage space in bytes
     */
    abstract val freeSpaceBytes: Long?

    /**
     * Checks if a given track name exists in the current storage volume
     */
    abstract fun exists(trackName: String): Boolean

    /**
     * Provides a [Uri] usable for playback of the given track name
     */
    abstract fun getPlaybackUri(trackName: String): Uri

    /**
     * If the given [trackName] exists, returns the file size in bytes,
     * otherwise returns 0
     */
    abstract fun getFileSize(trackName: String): Long

    /**
     * Obtains a readable [InputStream] for the given [trackName]. The
     * stream must be closed by calling [InputStream.close].
     * @throws FileNotFoundException if [trackName] does not exist
     */
    @Throws(FileNotFoundException::class)
    abstract fun read(trackName: String): InputStream?

    /**
     * Inserts the given [trackName] in the current storage volume.
     * @return an output stream for writing remix data and the full path to the written file.
     * @throws IOException if insertion failed.
     */
    @Throws(IOException::class)
    abstract fun insert(trackName: String): TrackInsertHandle?

    /**
     * Delete a track from disk and remove it from the system media library, if applicable
     */
    fun remove(trackName: String): Boolean {
        // The media library entry is removed before the file is deleted and regardless of the
        // result, so the returned value reflects only the deletion.
        removeFromSystemMediaLibrary(trackName)
        return delete(trackName)
    }

    /**
     * Register file with the system by adding it to the media store part of the system library.
     */
    protected abstract fun addToSystemMediaLibrary(trackName: String)

    /**
     * Delete specified file name in the current storage volume
     */
    protected abstract fun delete(trackName: String): Boolean

    /**
     * Remove the file from the system by deleting its metadata in the system media library.
     */
    protected abstract fun removeFromSystemMediaLibrary(trackName: String)

    /**
     * An `OutputStream` that calls the notifyOnClose lambda when it is closed.
     *
     * @param notifyOnClose Lambda that is called on the `close` method. May
     * be called even if there is an exception while closing [outputStream].
     *
     * @see [close]
     */
    class NotifyingOutputStream(
        private val outputStream: OutputStream,
        private val notifyOnClose: () -> Unit
    ) : OutputStream() {
        override fun write(b: Int) {
            outputStream.write(b)
        }

        // Forwarded directly to keep whole-array writes as a single call on the wrapped stream.
        override fun write(b: ByteArray) {
            outputStream.write(b)
        }

        // Forwarded directly so bulk writes reach the wrapped stream in one call instead of the
        // byte-by-byte default of OutputStream.
        override fun write(b: ByteArray, off: Int, len: Int) {
            outputStream.write(b, off, len)
        }

        override fun flush() {
            outputStream.flush()
        }

        // The finally block runs notifyOnClose even when closing the wrapped stream throws, so a
        // partly written file may still be registered with the media library.
        override fun close() {
            try {
                outputStream.close()
            } finally {
                notifyOnClose()
            }
        }
    }

    /**
     * Result of [insert]. It contains an [outputStream] for writing the remix data
     * to the given [localPath]. Closing the stream adds the file to the system media library.
     */
    inner class TrackInsertHandle(outputStream: OutputStream?, val localPath: String) {
        /**
         * Only a non-null stream whose localPath has a last path segment gets wrapped; otherwise
         * outputStream is null and closing nothing registers the file. The media library is keyed
         * by that segment, e.g. "remixes/song.mp3" registers "song.mp3".
         */
        val outputStream: OutputStream? = outputStream?.let { outputStream ->
            Uri.parse(localPath).lastPathSegment?.let { filename ->
                NotifyingOutputStream(
                    outputStream = outputStream,
                    notifyOnClose = {
                        addToSystemMediaLibrary(filename)
                    }
                )
            }
        }
    }
}
