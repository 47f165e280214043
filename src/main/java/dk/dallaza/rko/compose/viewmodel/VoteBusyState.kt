/*
 * Names the vote operation in progress; a null state means none.
 */
package dk.dallaza.rko.compose.viewmodel

enum class VoteBusyState {
    FETCHING_VOTE,
    SUBMITTING_VOTE,
    DELETING_VOTE,
}
