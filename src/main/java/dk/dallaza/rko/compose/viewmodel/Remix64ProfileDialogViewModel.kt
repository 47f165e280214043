/*
 * Backs a profile dialog. fetchProfile and logout each set their own busy flag right away, then
 * run the repository call in viewModelScope and write the result back into uiState. A successful
 * fetch copies the profile fields, and each field becomes null when the repository returns a null
 * profile. A failure stores the exception message, and an AuthenticationException also emits
 * LOGIN_EXPIRED. A successful logout emits LOGGED_OUT. Both events go through a SharedFlow that
 * keeps no replay.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.dallaza.rko.repository.AuthenticationException
import dk.dallaza.rko.repository.Remix64CommunityRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class Remix64ProfileDialogViewModel(
    private val communityRepository: Remix64CommunityRepository
) : ViewModel() {

    var uiState by mutableStateOf(ProfileDialogUIState())
        private set

    private val _events = MutableSharedFlow<ProfileDialogEvent>()
    val events: SharedFlow<ProfileDialogEvent> = _events

    fun fetchProfile() {
        // The flag is set before launch, on the caller's thread, so the UI sees the busy state
        // before the coroutine starts.
        uiState = uiState.copy(isBusyFetching = true)
        viewModelScope.launch {
            communityRepository.fetchProfile()
                .onSuccess { profile ->
                    uiState = uiState.copy(
                        displayName = profile?.displayName,
                        firstName = profile?.firstName,
                        lastName = profile?.lastName,
                        email = profile?.email,
                        privacy = profile?.privacy,
                        countryCode = profile?.country,
                        isBusyFetching = false
                    )
                }
                .onFailure { e ->

                    if (e is AuthenticationException) {
                        // Emitting on a flow with no buffer suspends until the current collectors
                        // take the event, so the state update below waits for that.
                        _events.emit(ProfileDialogEvent.LOGIN_EXPIRED)
                    }
                    uiState = uiState.copy(
                        isBusyFetching = false,
                        errorMessage = e.message
                    )
                }
        }
    }


    fun logout() {
        uiState = uiState.copy(isBusyLoggingOut = true)
        viewModelScope.launch {
            communityRepository.logout()
                .onSuccess {
                    // The busy flag is cleared before the event is emitted, so a collector that
                    // reacts to LOGGED_OUT sees settled state.
                    uiState = uiState.copy(isBusyLoggingOut = false)
                    _events.emit(ProfileDialogEvent.LOGGED_OUT)
                }
                .onFailure { e ->
                    uiState = uiState.copy(isBusyLoggingOut = false, errorMessage = e.message)
                }
        }
    }

}
