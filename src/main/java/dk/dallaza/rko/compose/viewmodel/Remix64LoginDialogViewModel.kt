/*
 * Runs a login dialog. login trims both credentials, marks the state busy, and calls the community
 * repository inside viewModelScope. On success it emits a one-shot LOGGED_IN event and then sets
 * loginSuccess; on failure it stores a message for the dialog to show. uiState is Compose state
 * that only this class writes, and events carries signals meant to be handled once.
 * provideLoginDialogViewModel builds instances through a factory and scopes them to an activity
 * and a key.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dk.dallaza.rko.R
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.repository.AuthenticationException
import dk.dallaza.rko.repository.Remix64CommunityRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class Remix64LoginDialogViewModel(
    private val communityRepository: Remix64CommunityRepository,
    private val localize: Localize,
) : ViewModel() {

    var uiState by mutableStateOf(LoginDialogUIState())
        private set

    private val _events = MutableSharedFlow<LoginDialogEvent>()
    val events: SharedFlow<LoginDialogEvent> = _events

    fun login(username: String, password: String) {
        viewModelScope.launch {
            // The old error is cleared here so that a retry does not keep showing the message from
            // the previous attempt while the new request runs.
            uiState = uiState.copy(isBusy = true, loginError = null)

            val result = communityRepository.login(
                username.trim(),
                password.trim()
            )

            if (result.isSuccess) {
                // The flow has no replay, so the event is lost if nothing is collecting;
                // loginSuccess is set only after emit returns.
                _events.emit(LoginDialogEvent.LOGGED_IN)
                uiState = uiState.copy(isBusy = false, loginSuccess = true)
            } else {

                val e = result.exceptionOrNull()
                // A failed login always clears busy. An AuthenticationException becomes the
                // localized wrong-credentials text. Any other failure shows the exception's own
                // message, or the generic localized failure text when there is no exception or it
                // has no message.
                uiState = uiState.copy(
                    isBusy = false,
                    loginError = when (e) {
                        is AuthenticationException -> localize.text(R.string.login_wrong_credentials_message)
                        else -> e?.message ?: localize.text(R.string.login_failed_message)
                    }
                )

            }
        }
    }
}

fun provideLoginDialogViewModel(
    activity: AppCompatActivity,
    localize: Localize,
    key: String,
    communityRepository: Remix64CommunityRepository,
): Remix64LoginDialogViewModel {
    val factory = LoginDialogViewModelFactory(
        communityRepository = communityRepository,
        localize = localize,
    )

    // A given activity and key return the same instance while that activity's ViewModelStore
    // lives. Two different keys get separate instances with separate state.
    return ViewModelProvider(activity, factory)[key, Remix64LoginDialogViewModel::class.java]
}
