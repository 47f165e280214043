/*
 * Immutable snapshot of the vote launcher screen; isLoggedIn stays null until the view model first
 * reads login state.
 */
package dk.dallaza.rko.compose.viewmodel

data class VoteLauncherUIState(
    val rkoId: Long,
    val nowPlayingScreenVisible: Boolean = false,
    val isLoggedIn: Boolean? = null,
    val isLoginExpired: Boolean = false,
    val yourRating: Int? = null,
    val allValuesReady: Boolean = false,
    val errorMessage: String? = null,
    val isOffline: Boolean = false
)
