/*
 * Holds what the vote dialog shows: the remix, the arranger, your rating and shout, the running
 * operation, and any error.
 */
package dk.dallaza.rko.compose.viewmodel

data class VoteDialogUIState(
    val remixName: String,
    val arrangerName: String,
    val yourRating: Int? = null,
    val yourShout: String? = null,
    val busyState: VoteBusyState? = null,
    val errorText: String? = null,
) {
    /**
     * Both flags are derived from busyState. During FETCHING_VOTE, for example, both are false.
     */
    val isBusySubmitting: Boolean get() = busyState == VoteBusyState.SUBMITTING_VOTE
    val isBusyDeleting: Boolean get() = busyState == VoteBusyState.DELETING_VOTE
}
