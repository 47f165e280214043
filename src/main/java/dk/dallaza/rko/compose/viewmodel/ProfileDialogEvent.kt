package dk.dallaza.rko.compose.viewmodel

// One-off events sent from the profile dialog.
enum class ProfileDialogEvent {
    /**
     * Sent once the user has logged out.
     */
    LOGGED_OUT,
    /**
     * Distinct from logout: the session ended without the user asking.
     */
    LOGIN_EXPIRED,
}
