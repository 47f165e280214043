/*
 * Sets up logging and app-wide helpers and repositories once when the process starts, then
 * refreshes the community login state on a background coroutine.
 */
package dk.dallaza.rko

import android.app.Application
import dk.dallaza.rko.helpers.CoverFetcherHelper
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.media.storage.RKOMediaStorage
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.RemixLibraryRepository
import dk.dallaza.rko.util.NetworkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

class RkoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Planted first so any Timber calls made during the later init steps are not dropped.
        setupLogging()
        CoverFetcherHelper.init(this)
        NetworkHelper.init(this)
        RemixLibraryRepository.init(this)
        RKOMediaStorage.init(this)
        Localize.init(this)
        Remix64CommunityRepository.init(this)
        // The scope is never stored, so nothing cancels this update, and its SupervisorJob stops a
        // failure from cancelling the scope.
        CoroutineScope(SupervisorJob()).launch {
            Remix64CommunityRepository.updateLoggedInState()
        }
    }

    private fun setupLogging() {
        Timber.plant(Timber.DebugTree())
    }
}
