/*
 * Shows the app's Compose dialogs for voting, login, an introduction and page selection in one
 * ComposeView. Callers never build dialogs. They set a MutableState trigger, sometimes after
 * storing the data or callback the dialog needs, and the content set up in init redraws and shows
 * it. The loginForVote flag links the login and vote flows. A vote attempt that needs a login, or
 * that meets an expired login, opens the login dialog and then reopens the vote dialog after a
 * successful login. Vote results come back as toasts from a coroutine tied to the activity
 * lifecycle.
 */
package dk.dallaza.rko.helpers

import android.content.Context
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import dk.dallaza.rko.FeatureFlag
import dk.dallaza.rko.R
import dk.dallaza.rko.WhenFeatureCompose
import dk.dallaza.rko.compose.PageSelectDialog
import dk.dallaza.rko.compose.Remix64IntroductionDialog
import dk.dallaza.rko.compose.Remix64LoginDialog
import dk.dallaza.rko.compose.VoteDialog
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModel
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.provideLoginDialogViewModel
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.util.NetworkHelper
import dk.dallaza.rko.util.openWebBrowser
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * This class uses Jetbrains Compose to create dialogs.
 */
internal class ComposeHelper(activity: AppCompatActivity, val nowPlayingHelper: NowPlayingHelper) {
    private val composeHelperView = activity.findViewById<ComposeView>(R.id.composeHelperView)

    /**
     * Activity-scoped through the viewModels delegate, so the same instance survives configuration
     * changes; it is built lazily on first access from init.
     */
    private val voteDialogViewModel: VoteDialogViewModel by activity.viewModels { VoteDialogViewModelFactory(Remix64CommunityRepository) }
    private val loginDialogViewModel =
        provideLoginDialogViewModel(activity, Localize, "ratingClick", Remix64CommunityRepository)

    /**
     * These MutableState flags are the only way code outside composition shows or hides a dialog:
     * writing true triggers recomposition, and each dialog's dismiss path writes false.
     */
    private val showVoteDialogTrigger = mutableStateOf(false)
    private val showLoginDialogTrigger = mutableStateOf(false)
    private val showPageSelectDialogTrigger = mutableStateOf(false)
    private val showRemix64IntroductionDialogTrigger = mutableStateOf(false)
    /**
     * Set whenever the login dialog is opened on behalf of voting; the LOGGED_IN handler clears it
     * so a later, unrelated login does not pop the vote dialog.
     */
    private var loginForVote = false

    /**
     * These page-select fields are read during recomposition, so they must hold new values before
     * the trigger becomes true.
     */
    private var currentPage = 1
    private var lastPage = 1
    private var onPageSelected: ((page: Int) -> Unit)? = null
    private var onRemixIntroductionDialogShown: (() -> Unit)? = null

    init {
        composeHelperView.setContent {
            WhenFeatureCompose(flag = FeatureFlag.REMIX_64) {
                // remember returns the same state object as the field, so composition and outside
                // callers share one flag.
                val showVoteDialog = remember { showVoteDialogTrigger }
                val showLoginDialog = remember { showLoginDialogTrigger }
                val showRemix64IntroductionDialog = remember { showRemix64IntroductionDialogTrigger }
                // Keyed on Unit, so it collects login events for as long as this content stays
                // composed; the one-second delay lets the login dialog finish before the vote
                // dialog opens.
                LaunchedEffect(Unit) {
                    loginDialogViewModel.events.collect { event ->
                        if (event == LoginDialogEvent.LOGGED_IN && loginForVote) {
                            loginForVote = false
                            delay(1.seconds)
                            showVoteDialog.value = true
                        }
                    }
                }
                // The key is the state object itself, which never changes, so this runs once; if
                // the session expires while the vote dialog is open, it swaps to login and marks
                // the vote for reopening.
                LaunchedEffect(showVoteDialogTrigger) {
                    Remix64CommunityRepository.loggedInState.collect { loggedIn ->
                        if (loggedIn == Remix64CommunityRepository.LoggedInState.LOGIN_EXPIRED && showVoteDialog.value) {
                            showVoteDialog.value = false
                            loginForVote = true
                            showLoginDialog.value = true
                        }
                    }
                }
                if (showVoteDialog.value) {
                    VoteDialog(
                        uiState = voteDialogViewModel.uiState,
                        events = voteDialogViewModel.events,
                        onDismiss = remember { { showVoteDialog.value = false } },
                        onDelete = remember { { voteDialogViewModel.deleteVote() } },
                        onSubmit = remember { { stars, comment -> voteDialogViewModel.vote(stars, comment) } }
                    )
                }
                if (showLoginDialog.value) {
                    Remix64LoginDialog(
                        uiState = loginDialogViewModel.uiState,
                        events = loginDialogViewModel.events,
                        onDismiss = remember { { showLoginDialog.value = false } },
                        onSignUpClick = remember {
                            {
                                openWebBrowser(
                                    activity, "https://remix64.com/signup.html"
                                )
                            }
                        },
                        onLoginClick = remember() { { username, password -> loginDialogViewModel.login(username, password) } }
                    )
                }
                // Its sign-up button opens login without setting loginForVote, so logging in from
                // here does not open the vote dialog.
                if (showRemix64IntroductionDialog.value) {
                    Remix64IntroductionDialog(
                        onConfirmClick = remember { {
                            // Hidden before the callback runs, so a callback that shows it again
                            // is not undone.
                            showRemix64IntroductionDialog.value = false
                            onRemixIntroductionDialogShown?.invoke()
                        } },
                        onSignUpClick = remember { { showLoginDialog.value = true } }
                    )
                }
            }

            // Sits outside the WhenFeatureCompose block, unlike the other dialogs; the remembered
            // lambda reads the onPageSelected field when called, so the latest callback is used.
            val showPageSelect = remember { showPageSelectDialogTrigger }
            if (showPageSelect.value) {
                PageSelectDialog(
                    currentPage = currentPage,
                    lastPage = lastPage,
                    onDismiss = remember { { showPageSelect.value = false } },
                    onPageSelected = remember { { onPageSelected?.invoke(it) } }
                )
            }
        }
        observeVoteEvents(activity)
    }


    /**
     * The remix is set before any trigger so the vote dialog shows this track. Offline gives only
     * a toast; if the user is not LOGGED_IN, login opens first.
     */
    fun onListRatingClick(remix: RemixDesc, context: Context) {
        voteDialogViewModel.setRemix(remix)
        if (!NetworkHelper.isOffline()) {
            if (Remix64CommunityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_IN) {
                showVoteDialogTrigger.value = true
            } else {
                loginForVote = true
                showLoginDialogTrigger.value = true
            }
        } else {
            Toast.makeText(context, "Voting disabled when offline", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores page numbers and callback before flipping the trigger so the first composed frame
     * sees them.
     */
    fun showPageSelectDialog(currentPage: Int, lastPage: Int, onPageSelected: ((page: Int) -> Unit)) {
        this.currentPage = currentPage
        this.lastPage = lastPage
        this.onPageSelected = onPageSelected
        showPageSelectDialogTrigger.value = true
    }

    fun showRemix64IntroductionDialog(onRemixIntroductionDialogShown: (() -> Unit)) {
        this.onRemixIntroductionDialogShown = onRemixIntroductionDialogShown
        showRemix64IntroductionDialogTrigger.value = true
    }

    /**
     * Runs in lifecycleScope, so collection stops when the activity is destroyed. Each event gives
     * a toast, and one with shoutChanged also reloads the shout scroller.
     */
    private fun observeVoteEvents(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            voteDialogViewModel.events.collect { event ->
                when(event) {
                    is VoteDialogEvent.VoteDeleted -> Toast.makeText(activity, "Vote deleted for ${event.trackTitle}!", Toast.LENGTH_SHORT).show()
                    is VoteDialogEvent.VoteSubmitted -> Toast.makeText(activity, "Vote submitted for ${event.trackTitle}!", Toast.LENGTH_SHORT).show()
                }
                if (event.shoutChanged) {
                    nowPlayingHelper.reloadShoutScroller()
                }
            }
        }
    }
}
