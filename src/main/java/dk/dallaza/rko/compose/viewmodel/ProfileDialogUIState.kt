/*
 * Immutable snapshot of the profile dialog, with nullable profile fields, separate busy flags for
 * fetching and for logging out, and an optional error.
 */
package dk.dallaza.rko.compose.viewmodel

data class ProfileDialogUIState(
    val displayName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val privacy: String? = null,
    val countryCode: String? = null,
    val isBusyFetching: Boolean = false,
    val isBusyLoggingOut: Boolean = false,
    val errorMessage: String? = null
)
