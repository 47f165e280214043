package dk.dallaza.rko.compose.viewmodel

// One-off events sent from the login dialog.
enum class LoginDialogEvent {
    /**
     * Only event so far; a successful login is the single outcome signalled.
     */
    LOGGED_IN,
}
