/*
 * Passes RemixDesc reads and writes to RKOQueryHelper and builds a new helper from the stored
 * Context on every call. Only reading the library suspends and moves to Dispatchers.IO; delete,
 * insert and store run on the caller's thread.
 */
package dk.dallaza.rko.repository

import android.content.Context
import dk.dallaza.rko.db.RKOQueryHelper
import dk.dallaza.rko.model.RemixDesc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Data source used to access local copies of remix descriptions
 */
class LocalRemixLibraryDataBaseDataSource(private val context: Context) {
    /**
     * Fetch the local library
     */
    suspend fun getLocalRemixLibrary() : List<RemixDesc> {
        return withContext(Dispatchers.IO) {
            RKOQueryHelper(context).getRemixes()
        }
    }

    fun deleteRemix(remix: RemixDesc) {
        RKOQueryHelper(context).deleteRemix(remix)
    }

    fun insertRemix(remix: RemixDesc) {
        RKOQueryHelper(context).insertRemix(remix)
    }

    fun store(remixes: List<RemixDesc>) {
        RKOQueryHelper(context).updateDownloadedTracks(remixes)
    }
}
