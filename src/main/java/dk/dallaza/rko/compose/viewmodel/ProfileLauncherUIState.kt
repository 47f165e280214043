/*
 * Records whether the profile launcher should treat the user as logged in.
 */
package dk.dallaza.rko.compose.viewmodel

data class ProfileLauncherUIState(
    val isLoggedIn: Boolean = false
)
