/*
 * One-shot vote dialog outcomes, each carrying the track title and whether the shout text changed,
 * for the receiver to report.
 */
package dk.dallaza.rko.compose.viewmodel

sealed class VoteDialogEvent(
    val trackTitle: String,
    val shoutChanged: Boolean,
) {
    class VoteSubmitted(
        trackTitle: String,
        shoutChanged: Boolean,
    ) : VoteDialogEvent(trackTitle, shoutChanged)

    class VoteDeleted(
        trackName: String,
        shoutChanged: Boolean,
    ) : VoteDialogEvent(trackName, shoutChanged)
}
