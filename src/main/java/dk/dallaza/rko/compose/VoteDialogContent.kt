package dk.dallaza.rko.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dk.dallaza.rko.compose.viewmodel.VoteDialogUIState

/**
 * Holds the dialog state so the body can be invoked as content(); the state objects are passed on
 * as they are, so the body reads and writes the same values.
 */
internal class VoteDialogContent(
    private val uiState: VoteDialogUIState,
    private val onDismiss: () -> Unit,
    private val rating: MutableState<Int>,
    private val onSubmit: (rating: Int, shout: String?) -> Unit,
    private val shout: MutableState<String>,
    private val canSubmit: State<Boolean>,
    private val canDelete: MutableState<Boolean>,
    private val showDeleteConfirmation: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Applies RKOTheme so the dialog body gets the theme's primary colour.
        RKOTheme {
            VoteDialogBody(uiState, onDismiss, rating, onSubmit, shout, canSubmit, canDelete, showDeleteConfirmation)
        }
    }
}
