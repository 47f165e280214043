/*
 * Holds the login dialog's busy flag, success flag and optional error text.
 */
package dk.dallaza.rko.compose.viewmodel

data class LoginDialogUIState(
    val isBusy: Boolean = false,
    val loginSuccess: Boolean = false,
    val loginError: String? = null
)
