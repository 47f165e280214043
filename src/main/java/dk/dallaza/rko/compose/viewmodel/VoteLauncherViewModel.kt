/*
 * Holds the vote launcher's screen state for one remix and keeps it in step with the community
 * repository's login state, its last submitted vote and network availability. setRemix is the
 * entry point: it resets the rating, fetches the user's own vote when logged in, and restarts both
 * observers. Every update assigns a copied state, so Compose readers see a new snapshot. Network
 * loss marks the state offline at once, while recovery waits five seconds before refetching.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo
import dk.dallaza.rko.repository.AuthenticationException
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.util.NetworkHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VoteLauncherViewModel(
    private val communityRepository: Remix64CommunityRepository,
    private val networkHelper: NetworkHelper
) : ViewModel() {

    /**
     * Null until setRemix is called; while it is null, fetchYourRating does nothing and submitted
     * votes are not applied.
     */
    private var remix: RemixDesc? = null

    /**
     * Only this class writes it, and each change assigns a new copied state.
     */
    var uiState by mutableStateOf(VoteLauncherUIState(rkoId = -1))
        private set

    init {
        // Replaces the whole state, so isLoggedIn moves from null to true or false and isOffline
        // is read from the network helper.
        viewModelScope.launch {
            uiState = VoteLauncherUIState(
                rkoId = -1,
                nowPlayingScreenVisible = false,
                isLoggedIn = communityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_IN,
                allValuesReady = false,
                isOffline = networkHelper.isOffline()
            )
        }
    }

    fun setRemix(remix: RemixDesc) {
        this.remix = remix
        this.uiState = uiState.copy(
            rkoId = remix.rkoId,
            nowPlayingScreenVisible = true,
            yourRating = null,
            allValuesReady = false
        ) // reset on change

        // When not logged in there is no rating to wait for, so the screen is marked ready at
        // once.
        if (communityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_IN) {
            fetchYourRating()
        } else {
            this.uiState = uiState.copy(allValuesReady = true)
        }
        // Runs on every setRemix, and each observer cancels its previous job first, so repeated
        // calls keep one collector per flow.
        observeLoggedInState()
        observeVoteState()
    }

    fun nowPlayingVisible(visible: Boolean) {
        this.uiState = uiState.copy(nowPlayingScreenVisible = visible)
    }

    fun onNetworkAvailabilityChanged(available: Boolean) {
        // when the network returns, wait a moment and fetch the rating again
        if (available) {
            viewModelScope.launch {
                // The 5 s pause gives the connection time to settle before the request; logged in,
                // isOffline is cleared only if the fetch succeeds.
                delay(5_000)
                if (communityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_IN) {
                    fetchYourRating()
                } else {
                    // Logged out, there is nothing to fetch, so offline is cleared directly.
                    uiState = uiState.copy(isOffline = false)
                }
            }
        } else {
            this.uiState = uiState.copy(
                isOffline = true
            )
        }
    }

    /**
     * Success marks all values ready and clears the error and offline flags. Failure sets
     * isLoginExpired only for AuthenticationException, leaves allValuesReady unchanged and rereads
     * offline status.
     */
    private fun fetchYourRating() {
        viewModelScope.launch {
            // Reads remix when the coroutine runs, so without a prior setRemix nothing is fetched.
            val remix = remix ?: return@launch
            communityRepository.fetchVote(remix).onSuccess {
                this@VoteLauncherViewModel.uiState = uiState.copy(
                    yourRating = it?.rating,
                    allValuesReady = true,
                    errorMessage = null,
                    isOffline = false
                )
            }.onFailure {
                this@VoteLauncherViewModel.uiState = uiState.copy(
                    isLoginExpired = it is AuthenticationException,
                    yourRating = null,
                    errorMessage = it.message,
                    isOffline = networkHelper.isOffline()
                )
            }
        }
    }

    private var observeLoggedInJob: Job? = null

    private fun observeLoggedInState() {
        observeLoggedInJob?.cancel()
        observeLoggedInJob = viewModelScope.launch {
            // Every login state change clears isLoginExpired, including one caused by the expiry
            // itself. Becoming logged in fetches the vote, which also clears the error.
            communityRepository.loggedInState.collect { state ->
                if (state == Remix64CommunityRepository.LoggedInState.LOGGED_IN && uiState.isLoggedIn == false) {
                    fetchYourRating()
                }
                uiState = uiState.copy(
                    isLoggedIn = state == Remix64CommunityRepository.LoggedInState.LOGGED_IN,
                    isLoginExpired = false,
                )
            }
        }
    }

    private var observeVoteJob: Job? = null

    private fun observeVoteState() {
        observeVoteJob?.cancel()
        observeVoteJob = viewModelScope.launch(Dispatchers.Main) {
            communityRepository.lastSubmittedVoteState.collect { vote: VoteInfo? ->
                if (vote != null) {
                    val remix = remix
                    if (remix != null && vote.remixId == remix.rkoId) {
                        uiState = uiState.copy(
                            yourRating = vote.rating
                        )
                    }
                } else {
                    uiState = uiState.copy(
                        yourRating = null
                    )
                }
            }
        }
    }
}
