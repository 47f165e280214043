/*
 * Holds the state of a dialog where the user rates a remix and adds an optional shout. setRemix
 * must be called before any other call, because vote, deleteVote and fetchYourVote all read the
 * late-initialized remix. Each repository call first marks uiState busy and runs in
 * viewModelScope. It then clears busy and stores either the vote or the error message. Successful
 * submits and deletes also emit a one-shot event on events.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.dallaza.rko.compose.viewmodel.VoteBusyState.DELETING_VOTE
import dk.dallaza.rko.compose.viewmodel.VoteBusyState.FETCHING_VOTE
import dk.dallaza.rko.compose.viewmodel.VoteBusyState.SUBMITTING_VOTE
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.Remix64CommunityRepository.LoggedInState.LOGGED_IN
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class VoteDialogViewModel(
  private val communityRepository: Remix64CommunityRepository
) : ViewModel() {
  /**
   * Set by setRemix; reading it before then throws UninitializedPropertyAccessException.
   */
  private lateinit var remix: RemixDesc
  /**
   * Last vote known from the repository, or null when there is none; used to restore the dialog
   * and to compare shouts.
   */
  private var yourVote: VoteInfo? = null
  private var loginStateJob: Job? = null
  var uiState by mutableStateOf(VoteDialogUIState("", ""))
    private set
  /**
   * Has no replay, so an event emitted while nothing collects it is dropped.
   */
  private val _events = MutableSharedFlow<VoteDialogEvent>()
  val events: SharedFlow<VoteDialogEvent> = _events
  fun setRemix(remix: RemixDesc) {
    // Starts from a fresh state that holds only the title and arranger, before either branch runs.
    uiState = VoteDialogUIState(remix.trackTitle, remix.arranger)
    // Same remix again: restore the known vote instead of fetching it anew
    if (::remix.isInitialized && this.remix == remix) {
      if (::remix.isInitialized) {
        uiState = this.uiState.copy(yourRating = this.yourVote?.rating, yourShout = this.yourVote?.shout, busyState = null)
      }
      return
    }
    // A different remix drops the old vote and fetches the new one.
    this.remix = remix
    yourVote = null
    fetchVoteWhenLoggedIn()
  }

  private fun fetchVoteWhenLoggedIn() {
    // Cancelling the previous collector leaves a single login watcher, bound to the latest remix.
    loginStateJob?.cancel()
    loginStateJob = viewModelScope.launch {
      // Every LOGGED_IN emission triggers a fetch, so a login that happens after the dialog opens
      // still loads the vote.
      communityRepository.loggedInState.collect { state ->
        if (state == LOGGED_IN) {
          fetchYourVote()
        }
      }
    }
  }

  fun vote(rating: Int, shout: String?) {
    uiState = uiState.copy(busyState = SUBMITTING_VOTE)
    viewModelScope.launch {
      val result = communityRepository.submitVote(this@VoteDialogViewModel.remix, rating, shout)
      result.onSuccess {
        // Null and empty count as equal, so a shout of "" against a stored null gives false.
        val shoutChanged = (shout ?: "") != (yourVote?.shout ?: "")
        yourVote = it
        // Shows the rating and shout just sent rather than the values in the returned vote.
        uiState = uiState.copy(yourRating = rating, yourShout = shout, busyState = null)
        _events.emit(VoteDialogEvent.VoteSubmitted(remix.trackTitle, shoutChanged))
      }
      result.onFailure {
        // Keeps the previously shown rating and shout.
        uiState = uiState.copy(errorText = it.message, busyState = null)
      }
    }
  }

  fun deleteVote() {
    uiState = uiState.copy(busyState = DELETING_VOTE)
    viewModelScope.launch {
      communityRepository.deleteVote(remix)
        .onSuccess {
          // False when the old vote had no shout or an empty one.
          val hadShout = !yourVote?.shout.isNullOrEmpty()
          yourVote = null
          _events.emit(VoteDialogEvent.VoteDeleted(remix.trackTitle, hadShout))
          uiState = uiState.copy(yourRating = null, yourShout = null, busyState = null)
        }
        .onFailure {
          uiState = uiState.copy(errorText = it.message, busyState = null)
        }
    }
  }

  @VisibleForTesting
  internal fun fetchYourVote() {
    uiState = uiState.copy(busyState = FETCHING_VOTE)
    viewModelScope.launch {
      communityRepository.fetchVote(remix)
        .onSuccess {
          yourVote = it
          // A null result means no vote, which clears the shown rating and shout.
          uiState = uiState.copy(yourRating = it?.rating, yourShout = it?.shout, busyState = null)
        }
        .onFailure {
          uiState = uiState.copy(busyState = null, errorText = it.message)
        }
    }
  }
}
