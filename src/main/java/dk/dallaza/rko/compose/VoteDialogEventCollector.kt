/*
 * Collects vote dialog events and closes the dialog by calling onDismiss when a vote is submitted
 * or deleted.
 */
package dk.dallaza.rko.compose

import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Both submit and delete close the dialog.
 */
internal class VoteDialogEventCollector(
    private val onDismiss: () -> Unit
) : FlowCollector<VoteDialogEvent> {
    override suspend fun emit(event: VoteDialogEvent) {
        // Only the event type is checked; no payload is read.
        when (event) {
            is VoteDialogEvent.VoteSubmitted -> onDismiss()
            is VoteDialogEvent.VoteDeleted -> onDismiss()
        }
    }
}
