/*
 * Mirrors the repository's logged-in state into Compose state for the profile launcher. The state
 * is seeded from the repository's current value at construction. It is then kept in sync once init
 * starts a collector in viewModelScope.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.dallaza.rko.repository.Remix64CommunityRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileLauncherViewModel(
    private val communityRepository: Remix64CommunityRepository
) : ViewModel() {

    /**
     * Only LOGGED_IN maps to true, and every other state reads as logged out.
     */
    var uiState by mutableStateOf(ProfileLauncherUIState(communityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_IN))
        private set

    private var observeLoggedInJob: Job? = null

    fun init() {
        observeLoggedInState()
    }

    private fun observeLoggedInState() {
        // Cancelling first keeps repeated init calls from leaving two collectors writing uiState.
        observeLoggedInJob?.cancel()
        observeLoggedInJob = viewModelScope.launch {
            communityRepository.loggedInState.collect { observeLoggedIn ->
                uiState = uiState.copy(isLoggedIn =  observeLoggedIn == Remix64CommunityRepository.LoggedInState.LOGGED_IN)
            }
        }
    }
}
