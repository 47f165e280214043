/*
 * Holds the remix library in memory as a local list, read from a database source, and a remote
 * list, fetched online, and keeps the two consistent. Call init first, because the data sources
 * and preferences are lateinit. Loading the local library syncs only if the remote list is already
 * non-empty, while updateLocalRemixes always syncs. Adding or removing a remix updates both the
 * database and the in-memory list.
 */
package dk.dallaza.rko.repository

import android.content.Context
import android.util.Log
import dk.dallaza.rko.helpers.RKOPreferences
import dk.dallaza.rko.model.RemixDesc
import java.io.File
import java.io.IOException

object RemixLibraryRepository {
    private const val TAG = "RemixLibraryRepository"

    private lateinit var localDataSource : LocalRemixLibraryDataBaseDataSource
    private lateinit var remoteDataSource : RemoteRemixLibraryDataSource
    private lateinit var preferences: RKOPreferences

    /**
     * Loads and updates replace this list with a new one, so a reference kept from earlier will
     * not see later changes.
     */
    var localRemixes : MutableList<RemixDesc>  = mutableListOf()
        private set
    var remoteRemixes : List<RemixDesc>  = emptyList()
        private set
    
    val rkoCsvVersion get() = remoteDataSource.rkoCsvVersion

    fun init(context: Context) {
        localDataSource = LocalRemixLibraryDataBaseDataSource(context.applicationContext)
        remoteDataSource = RemoteRemixLibraryDataSource(context.applicationContext)
        preferences = RKOPreferences.getInstance(context);
    }

    fun hasLocalRemixes() : Boolean {
        return localRemixes.isNotEmpty()
    }

    fun hasRemoteRemixes() : Boolean {
        return remoteRemixes.isNotEmpty()
    }

    fun removeLocalRemix(remix: RemixDesc) {
        Log.d(TAG, "Removing local remix: ${remix.trackTitle}")
        localDataSource.deleteRemix(remix)
        localRemixes.remove(remix)
        val remoteIndex = remoteRemixes.indexOf(remix)
        // indexOf relies on RemixDesc equality, so the remote entry is flagged only if it compares
        // equal to the local one.
        if (remoteIndex > -1) remoteRemixes[remoteIndex].isDownloaded = false
    }

    fun addLocalRemix(remix: RemixDesc, localFilePath: String) {
        Log.d(TAG, "Adding local remix: ${remix.trackTitle}")
        localRemixes.add(remix)
        // The file name is the last path segment, so a path ending in /music/song.sid stores
        // song.sid; it is set before the database insert so that the insert includes it.
        remix.localFileName = File(localFilePath).name
        localDataSource.insertRemix(remix)
        remix.isDownloaded = true
        remix.isDownloading = false
    }

    suspend fun loadLocalRemixLibrary() {
        Log.d(TAG, "Loading local remix library")
        localRemixes = localDataSource.getLocalRemixLibrary().toMutableList()
        if (hasRemoteRemixes()) {
            syncLists()
        }
    }

    @Throws(IOException::class)
    suspend fun loadRemoteRemixLibrary() {
        Log.d(TAG, "Loading remote remix library")
        // getOrThrow rethrows the failure, which leaves the previous remote list and the
        // preferences unchanged.
        remoteRemixes = remoteDataSource.getRemoteRemixLibrary().getOrThrow()
        preferences.updatePreviewInfo(remoteRemixes)
    }

    private fun syncLists() {
        Log.d(TAG, "Syncing lists")
        // If two remote entries share an rkoId, only the last one is kept.
        val onLine = remoteRemixes.associateBy { it.rkoId }

        // The first pass copies the download state and file name from local entries to the
        // matching remote entries.
        localRemixes.filter { it.isDownloaded }.forEach {
            val entry = onLine[it.rkoId]
            if (entry != null) {
                entry.isDownloaded = true
                entry.localFileName = it.localFileName
            } else {
                Log.w(TAG, "Unable to find downloaded track in online list: ${it.trackTitle}")
            }
        }

        // The second pass copies remote counts into local entries; a local downloadCount of 10
        // against a remote 12 becomes 12, and isUpdated is set.
        localRemixes.forEach {
            val entry = onLine[it.rkoId]
            if (entry != null) {
                if (entry.downloadCount != it.downloadCount || entry.rating != it.rating) {
                    it.downloadCount = entry.downloadCount
                    it.rating = entry.rating
                    it.isUpdated = true
                }
            }
        }
    }

    fun updateLocalRemixes(remixes: List<RemixDesc>) {
        Log.d(TAG, "Updating local remix library")
        // The database is written before the list is swapped and synced.
        localDataSource.store(remixes)
        localRemixes = remixes.toMutableList()
        syncLists()
    }
}
