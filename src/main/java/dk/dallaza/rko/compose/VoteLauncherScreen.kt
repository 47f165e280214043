/*
 * Renders a vote launcher that shows the user's current rating, a cast-vote or change-vote button,
 * a login button, an offline notice or an error text, and hosts the login and vote dialogs above
 * it. VoteLauncherScreen keeps two remembered flags that open and close the dialogs, and passes
 * the launcher state fields into LauncherBox. LauncherBox measures a sample YourVoteBox once to
 * fix its own height. It then drives a three-state animation: when values are ready and the
 * now-playing screen is visible, it fades and slides out, waits 1200 ms, swaps in cached copies of
 * the rating and login flag, and fades back in. The visible content therefore changes only while
 * it is hidden.
 */
package dk.dallaza.rko.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.SubcomposeLayout
import dk.dallaza.rko.R
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.LoginDialogUIState
import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogUIState
import dk.dallaza.rko.compose.viewmodel.VoteLauncherUIState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun VoteLauncherScreen(
    launcherUiState: VoteLauncherUIState,
    loginUIState: LoginDialogUIState,
    voteUIState: VoteDialogUIState,
    voteEvents: SharedFlow<VoteDialogEvent>,
    loginEvents: SharedFlow<LoginDialogEvent>,
    onCreateAccount: () -> Unit,
    onPerformLogin: (userName: String, password: String) -> Unit,
    onShowingVoteDialog: () -> Unit,
    onVote: (rating: Int, feedback: String?) -> Unit,
    onDelete: () -> Unit
) {
    RKOTheme {
        // Dialog visibility lives only in these remembered flags, not in any of the UI state
        // objects passed in.
        val showLoginDialog = remember { mutableStateOf(false) }
        val showVoteDialog = remember { mutableStateOf(false) }

        if (showLoginDialog.value) {
            Remix64LoginDialog(
                uiState = loginUIState,
                events = loginEvents,
                onDismiss = { showLoginDialog.value = false },
                onSignUpClick = onCreateAccount,
                onLoginClick = { userName, password -> onPerformLogin(userName, password) }
            )
        }
        // onShowingVoteDialog is called before this flag is set, so the caller is notified in the
        // same click that opens the dialog.
        if (showVoteDialog.value) {
            VoteDialog(
                uiState = voteUIState,
                events = voteEvents,
                onDismiss = { showVoteDialog.value = false },
                onDelete = onDelete,
                onSubmit = { rating, feedback -> onVote(rating, feedback) }
            )
        }
        // The first six arguments are positional and must stay in LauncherBox's parameter order.
        // animationState is not passed, so the launcher starts HIDDEN.
        LauncherBox(
            launcherUiState.yourRating,
            launcherUiState.allValuesReady,
            launcherUiState.nowPlayingScreenVisible,
            launcherUiState.isLoggedIn,
            launcherUiState.isLoginExpired,
            launcherUiState.isOffline,
            errorMessage = launcherUiState.errorMessage,
            onYourVoteClick = {
                onShowingVoteDialog()
                showVoteDialog.value = true
            },
            onLoginClick = { showLoginDialog.value = true }
        )
    }
}

@Composable
private fun LauncherBox(
    rating: Int?,
    allValuesReady: Boolean,
    nowPlayingScreenVisible: Boolean,
    isLoggedIn: Boolean?,
    loginExpired: Boolean,
    offline: Boolean,
    animationState: LauncherAnimState = LauncherAnimState.HIDDEN,
    errorMessage: String? = null,
    onYourVoteClick: () -> Unit = { },
    onLoginClick: () -> Unit = { }
) {
    // remember has no key, so the animationState argument only seeds the first composition; later
    // changes to it are ignored.
    val launcherAnimationState =
        remember {
            mutableStateOf(
                animationState
            )
        }
    // These cached copies are updated only inside the delayed effect below, so a new rating or
    // login status never appears while the launcher is fully visible.
    val launcherRating = remember { mutableStateOf(rating) }
    // 0.dp means "not measured yet". The measured value serves both as the box height and as the
    // downward offset used when hidden.
    val launcherHeight = remember { mutableStateOf(0.dp) }
    // A null value here means login status is unknown, which renders only an invisible
    // placeholder.
    val launcherIsLoggedIn = remember { mutableStateOf(isLoggedIn) }
    // Measures a sample vote box once to know the launcher's height
    SubcomposeLayout { constraints ->
        if (launcherHeight.value == 0.dp) {
            val yourVoteBoxPlaceable =
                subcompose("YourVoteBox") {
                    YourVoteBox(1) {}
                }.first().measure(constraints)
            launcherHeight.value = yourVoteBoxPlaceable.height.toDp()
        }
        // A zero-size layout with nothing placed, so this measuring pass takes no screen space.
        layout(0, 0) {}
    }

    // A change to any key cancels the running coroutine and starts a new one, so only the latest
    // values are applied. If both conditions are not true, nothing changes, and the launcher stays
    // in its current state. The 1200 ms wait falls near the end of the HIDDEN_FOR_UPDATE fade,
    // which has a 250 ms delay plus a 1000 ms duration.
    LaunchedEffect(rating, allValuesReady, isLoggedIn, nowPlayingScreenVisible) {
        if (allValuesReady && nowPlayingScreenVisible) {
            launcherAnimationState.value =
                LauncherAnimState.HIDDEN_FOR_UPDATE
            delay(1200)
            launcherRating.value = rating
            launcherIsLoggedIn.value = isLoggedIn
            launcherAnimationState.value =
                LauncherAnimState.VISIBLE
        }
    }

    // When nowPlayingScreenVisible turns false, the effect above restarts with its condition
    // false. This cancels any pending switch to VISIBLE, so HIDDEN set here is not overwritten.
    LaunchedEffect(nowPlayingScreenVisible) {
        if (!nowPlayingScreenVisible) {
            launcherAnimationState.value =
                LauncherAnimState.HIDDEN
        }
    }

    val animation = when (launcherAnimationState.value) {
        LauncherAnimState.VISIBLE -> {
            AnimProperties(
                1.0f,
                0.dp,
                1000,
                250
            )
        }
        // The 500 ms delay followed by a 10 ms tween makes this a near-instant hide after a pause.
        LauncherAnimState.HIDDEN -> {
            AnimProperties(
                0.0f,
                launcherHeight.value,
                10,
                500
            )
        }
        LauncherAnimState.HIDDEN_FOR_UPDATE -> {
            AnimProperties(
                0.0f,
                launcherHeight.value,
                1000,
                250
            )
        }
    }
    // Each time the target or spec changes, animateFloatAsState and animateDpAsState animate from
    // the current value toward the new target with the chosen tween.
    val alpha = animateFloatAsState(
        targetValue = animation.targetAlpha,
        animationSpec = tween(
            durationMillis = animation.duration,
            delayMillis = animation.delay
        ), label = "")
    val yOffset = animateDpAsState(
        targetValue = animation.targetOffset,
        animationSpec = tween(
            durationMillis = animation.duration,
            delayMillis = animation.delay
        ), label = ""
    )
    // offline and errorMessage are read directly rather than from cached copies, so they appear
    // without animation. They only take effect once the cached login status is non-null. Offline
    // wins over an error, and an error wins over the normal content.
    launcherIsLoggedIn.value?.let {
        when {
            offline -> OfflineBox()
            errorMessage != null -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DialogErrorText(errorMessage)
                    // The login button appears under the error only when the login has expired.
                    if (loginExpired)
                        LoginButton(onLoginClick)
                }
            }
            else -> {
                // The fixed measured height keeps the layout size stable when switching between
                // the vote box and a single button.
                Box(
                    modifier = Modifier
                        .height(launcherHeight.value)
                        .graphicsLayer {
                            this.alpha = alpha.value
                        }
                        .offset(y = yOffset.value),
                    contentAlignment = Alignment.Center
                ) {
                    // Only true or false can reach here, because null is handled by the run block
                    // below. Both false and any other value show the login button.
                    when (launcherIsLoggedIn.value) {
                        true -> {
                            // A logged-in user with no rating gets the cast-vote button. With a
                            // rating, the full vote box is shown, and its button reads as a
                            // change.
                            launcherRating.value?.let {
                                YourVoteBox(it, onYourVoteClick)
                            } ?: VoteButton(false, onYourVoteClick)
                        }
                        else -> {
                            LoginButton(onLoginClick)
                        }
                    }
                }
            }
        }
    } ?: run {
        // Reserves the launcher's height while login status is unknown, so surrounding content
        // does not jump once it is resolved.
        Box(
            modifier = Modifier
                .height(launcherHeight.value)
                .alpha(0.0f)
        )
    }
}

/**
 * duration and delay are milliseconds passed to tween; targetOffset is a downward y offset.
 */
private class AnimProperties(
    val targetAlpha: Float,
    val targetOffset: Dp,
    val duration: Int,
    val delay: Int
)

private enum class LauncherAnimState { VISIBLE, HIDDEN, HIDDEN_FOR_UPDATE }

@Composable
internal fun YourVoteBox(rating: Int, onVoteClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(id = R.string.vote_launcher_caption),
            color = Color.White,
            style = MaterialTheme.typography.h6
        )
        Spacer(Modifier.size(10.dp))
        Row(
            modifier = Modifier
                .background(color = Color(0xFF000134), shape = RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            YourRatingImage(rating)
            Spacer(20.dp)
            VoteButton(true, onVoteClick)
        }
    }
}

@Composable
private fun YourRatingImage(rating: Int) {
    // rating is 1-based: 5 reads index 4. A rating of 0, or one above the list size, is out of the
    // list's bounds and throws.
    Image(
        painter = painterResource(id = RATING_IMAGE_RES_LIST[rating - 1]),
        contentDescription = "Rating option $rating",
        modifier = Modifier.size(40.dp)
    )
}

@Composable
private fun LoginButton(onClick: () -> Unit) {
    GradientButton(
        onClick = onClick,
        content = {
            Text(
                text = stringResource(R.string.vote_launcher_login),
                style = MaterialTheme.typography.button,
            )
        }
    )
}

@Composable
private fun VoteButton(hasVote: Boolean, onClick: () -> Unit) {
    // hasVote selects between the change-vote and cast-vote strings.
    GradientButton(
        onClick = onClick,
        content = {
            Text(
                text = stringResource(
                    if (hasVote) R.string.vote_launcher_change_vote_button
                    else R.string.vote_launcher_cast_vote_button
                ),
                style = MaterialTheme.typography.button,
            )
        })
}

@Composable
private fun DialogErrorText(text: String) {
    // Long errors are clipped to two lines with an ellipsis.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 50.dp, vertical = 16.dp),
        color = Color.Red,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.body1
    )
}

@Composable
private fun OfflineBox() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_offline),
            contentDescription = "Offline",
            modifier = Modifier.size(48.dp),
            tint = Color.White
        )
        Spacer(10.dp)
        Text(
            text = stringResource(id = R.string.vote_launcher_offline_message),
            color = Color.White,
            style = MaterialTheme.typography.h6
        )
    }
}


/**
 * Starts VISIBLE, so it is shown without first hiding. Rating 5 shows the fifth rating image.
 */
@Preview
@Composable
fun LauncherBoxPreview() {
    LauncherBox(
        5,
        true,
        true,
        true,
        false,
        false,
        LauncherAnimState.VISIBLE,
        onYourVoteClick = {},
        onLoginClick = {}
    )
}

@Preview
@Composable
fun LauncherBoxErrorStatePreview() {
    // offline is false and errorMessage is set, so the error text shows. loginExpired is false, so
    // no login button appears.
    LauncherBox(
        null,
        allValuesReady = false,
        nowPlayingScreenVisible = true,
        isLoggedIn = true,
        loginExpired = false,
        offline = false,
        errorMessage = "Unable to fetch rating"
    )
}

@Preview
@Composable
fun LauncherBoxOfflinePreview() {
    // offline is true, so the offline row shows even though an error message is also given.
    LauncherBox(
        null,
        allValuesReady = false,
        nowPlayingScreenVisible = true,
        isLoggedIn = true,
        loginExpired = false,
        offline = true,
        errorMessage = "Unable to fetch rating"
    )
}

@Preview
@Composable
fun VoteButtonPreview() {
    VoteButton(false, {})
}
