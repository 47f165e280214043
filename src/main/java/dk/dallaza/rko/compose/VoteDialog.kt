/*
 * Shows a dialog where the user rates a remix from 1 to 6, writes an optional shout, and then
 * saves or deletes the vote. VoteDialog keeps the edited rating and shout as local state, seeded
 * from uiState, and passes them down to VoteBox. VoteBox sends changes from RatingBar and
 * ShoutTextField back up through callbacks. ButtonBar gets its enabled state from that local state
 * and from the busy flags in uiState. Delete first opens a ConfirmDialog, and the dialog closes
 * itself once the events flow reports a submitted or deleted vote.
 */
package dk.dallaza.rko.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.dallaza.rko.R
import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogUIState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun VoteDialog(
    uiState: VoteDialogUIState,
    events: SharedFlow<VoteDialogEvent>,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (rating: Int, shout: String?) -> Unit
) {
    // Set to true by the Delete button and back to false on cancel or confirm; it is the only
    // thing that controls whether ConfirmDialog is visible.
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    // Keyed on Unit, so the collection starts once per composition of the dialog and keeps the
    // first events flow it saw. An event emitted before this starts collecting is not seen
    // unless the SharedFlow replays it.
    LaunchedEffect(Unit) {
        events.collect { event ->
            when (event) {
                is VoteDialogEvent.VoteSubmitted, is VoteDialogEvent.VoteDeleted -> {
                    // The when is used as a statement with no else, so any other event type passes
                    // through without doing anything.
                    onDismiss()
                }
            }
        }
    }
    // Composed on every pass, with its visibility driven by isVisible. Confirming hides it before
    // calling onDelete, so the confirmation closes even while the delete is still busy.
    ConfirmDialog(
        isVisible = showDeleteConfirmation,
        iconDrawable = R.drawable.ic_delete,
        title = stringResource(R.string.vote_confirmation_dialog_title),
        message = stringResource(
            R.string.vote_confirmation_dialog_message,
            uiState.remixName,
            uiState.arrangerName
        ),
        confirmButtonText = stringResource(R.string.vote_confirmation_dialog_confirm_button),
        cancelButtonText = stringResource(R.string.vote_confirmation_dialog_cancel_button),
        onDismiss = { showDeleteConfirmation = false },
        onConfirm = {
            showDeleteConfirmation = false
            onDelete()
        }
    )

    // Back press and outside taps are turned off, so the dialog closes only through Cancel or a
    // submit or delete event.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
    ) {
        // Keyed on the stored rating, so a new yourRating from uiState replaces the local edit.
        // Otherwise the user's pick survives recomposition. The shout below follows the same rule.
        var rating by remember(uiState.yourRating) { mutableStateOf(uiState.yourRating) }
        var shout by remember(uiState.yourShout) { mutableStateOf(uiState.yourShout) }
        // Example with stored rating 4 and shout "Nice": picking 5 gives true; keeping 4 and
        // typing "Great" gives true; clearing the shout to "" gives false, because an empty shout
        // never counts as a change; with no rating chosen (null) it is false whatever the shout
        // is.
        val submittable by remember(rating, shout) {
            derivedStateOf {
                val shoutValueHasChanged = !shout.isNullOrEmpty() && shout != uiState.yourShout
                (rating != uiState.yourRating && rating != null) ||
                        (shoutValueHasChanged && rating != null)
            }
        }
        // Remembered without a key, so it records whether a stored rating existed when the dialog
        // was first composed, and Delete visibility keeps that value for the life of the dialog.
        val hasRating by remember { mutableStateOf(uiState.yourRating != null) }

        Surface(
            modifier = Modifier.wrapContentHeight().fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(
                width = 1.dp,
                color = Color.White,
            )
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                RemixInfo(uiState.remixName, uiState.arrangerName)
                Spacer(16.dp)
                VoteBox(
                    rating = rating,
                    shout = shout,
                    onRatingChanged = { rating = it },
                    onShoutChanged = { shout = it }
                )
                DialogErrorText(errorText = uiState.errorText)
                // Cancel calls onDismiss directly. Submit passes the current shout, which can be
                // null, or an empty string if the user cleared it.
                ButtonBar(
                    submitEnabled = submittable,
                    showDelete = hasRating,
                    isBusySubmitting = uiState.isBusySubmitting,
                    isBusyDeleting = uiState.isBusyDeleting,
                    onCancel = onDismiss,
                    onDelete = { showDeleteConfirmation = true },
                    onSubmit = { rating?.let { onSubmit(it, shout) } }
                )
            }
        }
    }
}

/**
 * Two rows, each with an icon and one line of text that is cut off with an ellipsis when it is too
 * long. The arranger line builds its text in code instead of reading it from a string resource.
 */
@Composable
fun RemixInfo(remixName: String, arrangerName: String) {
    Row {
        Icon(
            painterResource(id = R.drawable.ic_headphones),
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(
            remixName,
            style = MaterialTheme.typography.subtitle1,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    Row {
        Icon(
            painterResource(id = R.drawable.ic_artist),
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(
            "Arranged by $arrangerName",
            style = MaterialTheme.typography.subtitle1,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The shout field stays disabled until a rating exists, either passed in or picked in RatingBar.
 * hasRating is keyed on rating, so it resets when the parent passes a new one.
 */
@Composable
fun VoteBox(
    modifier: Modifier = Modifier,
    rating: Int?,
    shout: String?,
    onRatingChanged: (rating: Int) -> Unit = { },
    onShoutChanged: (shout: String) -> Unit = { }
) {
    var hasRating by remember(rating) { mutableStateOf(rating != null) }
    // A null shout becomes an empty string, because the text field needs a non-null value.
    var shoutText by remember(shout) { mutableStateOf(shout ?: "") }

    Column(modifier) {
        Text(
            text = stringResource(R.string.vote_dialog_rating_selection_caption),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.overline.copy(fontSize = 14.sp)
        )
        Spacer(10.dp)
        RatingBar(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            rating = rating,
            onRatingChanged = {
                hasRating = true
                onRatingChanged(it)
            }
        )
        Spacer(20.dp)
        ShoutTextField(
            text = shoutText,
            onTextChanged = { newShoutValue ->
                if (newShoutValue.length <= SHOUT_MAX_LENGTH) {
                    shoutText = newShoutValue
                    onShoutChanged(newShoutValue)
                }
            },
            placeholder = { Text(text = "Write a shout") },
            enabled = hasRating,
            maxLines = 4,
            maxLength = SHOUT_MAX_LENGTH
        )
    }
}

@Composable
fun RatingBar(
    modifier: Modifier = Modifier,
    rating: Int?,
    onRatingChanged: (rating: Int) -> Unit
) {
    // Holds its own selection so a tapped image updates at once. The key on rating makes it follow
    // whatever the parent passes later.
    var selectedRating by remember(rating) { mutableStateOf(rating) }

    Row(
        modifier = modifier.then(
            Modifier.height(RATING_BAR_HEIGHT)
        ),
        horizontalArrangement = Arrangement.Absolute.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Builds one image per rating, 1 through 6. noneSelected keeps every image fully opaque
        // until something is picked.
        for (index in 1..6) {
            RatingImage(
                rating = index,
                selected = selectedRating == index,
                noneSelected = selectedRating == null,
                onSelected = {
                    selectedRating = index
                    onRatingChanged(index)
                }
            )
        }
    }
}

/**
 * Animates size and opacity toward targets set by the two flags. With rating 4 picked, image 4
 * grows to 46 dp at full alpha, and the other five shrink to 36 dp at 0.3 alpha. With nothing
 * picked, all six are 36 dp and fully opaque.
 */
@Composable
fun RatingImage(
    rating: Int,
    selected: Boolean,
    noneSelected: Boolean,
    onSelected: () -> Unit
) {
    val animateSize by animateDpAsState(
        targetValue = if (selected) RATING_BAR_HEIGHT else RATING_IMAGE_HEIGHT,
        label = ""
    )
    val animatedAlpha by animateFloatAsState(
        targetValue = if (selected || noneSelected) 1.0f else 0.3f,
        label = ""
    )
    Image(
        painter = painterResource(id = RATING_IMAGE_RES_LIST[rating - 1]), // 1 - 6
        contentDescription = "Rating option $rating",
        modifier = Modifier
            .size(animateSize)
            .graphicsLayer { alpha = animatedAlpha }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onSelected
            ),
    )
}

/**
 * Keeps its own copy of the text and resets it when the text parameter changes. An edit over
 * maxLength is rejected before either callback runs. An accepted edit goes to onTextChanged and
 * then to onValueChanged, and the keyboard's Done action clears focus.
 */
@Composable
private fun ShoutTextField(
    text: String,
    onTextChanged: (text: String) -> Unit,
    placeholder: @Composable () -> Unit = { Text(text = "What did you think of arrangement?") },
    enabled: Boolean = true,
    maxLines: Int = Integer.MAX_VALUE,
    maxLength: Int = Integer.MAX_VALUE,
    onValueChanged: (String) -> Unit = { },
) {
    val scrollState = rememberScrollState()
    val value = remember(text) { mutableStateOf(text) }
    val focusManager = LocalFocusManager.current
    TextField(
        value = value.value,
        onValueChange = { newValue ->
            if (newValue.length <= maxLength) {
                value.value = newValue
                onTextChanged(newValue)
                onValueChanged(newValue)
            }
        },
        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
        enabled = enabled,
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() }
        ),
        maxLines = maxLines,
    )
}

/**
 * busy combines both flags, so a running submit also disables Delete, and the reverse. Cancel is
 * never disabled. Each action button passes only its own busy flag to BusyButtonContent.
 */
@Composable
internal fun ButtonBar(
    modifier: Modifier = Modifier,
    submitEnabled: Boolean,
    showDelete: Boolean,
    isBusySubmitting: Boolean,
    isBusyDeleting: Boolean,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: () -> Unit
) {
    val busy = isBusySubmitting || isBusyDeleting
    Row(
        modifier = Modifier.padding(top = 16.dp).then(modifier),
        horizontalArrangement = Arrangement.Absolute.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = { onCancel() },
            content = { Text("Cancel") }
        )
        if (showDelete) {
            OutlinedButton(
                onClick = { onDelete() },
                enabled = !busy,
                content = {
                    BusyButtonContent(isBusyDeleting) {
                        Text("Delete")
                    }
                }
            )
        }
        Button(
            onClick = onSubmit,
            enabled = submitEnabled && !busy,
            content = {
                BusyButtonContent(isBusySubmitting) {
                    Text("Save vote")
                }
            }
        )
    }
}

/**
 * SHOUT_MAX_LENGTH limits the shout in both VoteBox and ShoutTextField. The selected image size
 * equals the row height, so growing from 36 to 46 dp stays inside the fixed bar.
 */
private const val SHOUT_MAX_LENGTH = 255
private val RATING_BAR_HEIGHT = 46.dp
private val RATING_IMAGE_HEIGHT = 36.dp

@Preview
@Composable
private fun RatingBarPreview() {
    // With rating 4, the fourth image renders enlarged and the rest faded.
    RatingBar(
        rating = 4,
        onRatingChanged = {}
    )
}

@Preview
@Composable
private fun VoteDialogPreview() {
    val state = VoteDialogUIState(
        "Ocean Loader (Part 1)",
        "Sample Arranger",
        4,
        "I love this remix!",
        null,
        null
    )
    // The MutableSharedFlow never emits, so no event ever closes the dialog in the preview.
    VoteDialog(
        uiState = state,
        events = MutableSharedFlow(),
        onDismiss = {},
        onDelete = {},
        onSubmit = { _, _ -> }
    )
}
