/*
 * Drives the now-playing screen of the main activity: it switches the list flipper to the
 * now-playing page, shows the current track as a single list row, and loads that track's cover art
 * and shout comments into the cover view and scrolling ticker. When playback moves on or the page
 * is left, it cancels pending loads, stops the scroller and fades in a shortcut button for getting
 * back. The activity calls showNowPlaying or onNextTrackStarted to begin a load and
 * onNowPlayingInBackground to tear it down. Under the REMIX_64 feature it also hosts the vote and
 * login Compose UI and shows toasts when the login state changes.
 */
package dk.dallaza.rko.helpers

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import dk.dallaza.rko.FeatureFlag
import dk.dallaza.rko.FunAnimationListener
import dk.dallaza.rko.R
import dk.dallaza.rko.activity.RKOMainActivity
import dk.dallaza.rko.compose.VoteLauncherScreen
import dk.dallaza.rko.compose.viewmodel.LoginDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.Remix64LoginDialogViewModel
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModel
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModel
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModelFactory
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.HTTPException
import dk.dallaza.rko.repository.NetworkException
import dk.dallaza.rko.repository.NoContentException
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.util.NetworkHelper
import dk.dallaza.rko.util.openWebBrowser
import dk.dallaza.rko.whenFeature
import dk.dallaza.rko.whenFeatureSuspend
import dk.dallaza.rko.widget.CommentsScroller
import dk.dallaza.rko.widget.CoverImageView
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class NowPlayingHelper(private val activity: RKOMainActivity) {

    /**
     * Child 1 of this flipper is the now-playing page; isShowing and showNowPlaying both rely on
     * that index.
     */
    private val viewFlipper = activity.findViewById<ViewFlipper>(R.id.listFlipper)

    private val voteComposeView = activity.findViewById<ComposeView>(R.id.voteComposeView)

    private val fetchingTextView = activity.findViewById<TextView>(R.id.fetchingText)
    private val commentsScroller = activity.findViewById<CommentsScroller>(R.id.ratingInfoScroller)

    private val coverImageView = activity.findViewById<CoverImageView>(R.id.coverImageView)

    private val nowPlayingShortCutButton = activity.findViewById<ImageView>(R.id.nowPlayingShortCutButton)
    private val nowPlayingItemView = activity.findViewById<View>(R.id.nowPlayingListItem)
    /**
     * Backs nowPlayingAdapter and holds at most one entry, the current remix, which may be null;
     * updateNowPlayingItem rebuilds it on each call.
     */
    private val remixList: MutableList<RemixDesc?> = ArrayList()

    private val communityRepository = Remix64CommunityRepository

    /**
     * The three view models are created lazily on first access and scoped to the activity, so they
     * share its lifetime rather than this helper's.
     */
    private val voteLauncherViewModel: VoteLauncherViewModel by activity.viewModels {
        VoteLauncherViewModelFactory(communityRepository, NetworkHelper)
    }

    private val loginDialogViewModel: Remix64LoginDialogViewModel by activity.viewModels {
        LoginDialogViewModelFactory(communityRepository, Localize)
    }

    private val voteDialogViewModel: VoteDialogViewModel by activity.viewModels {
        VoteDialogViewModelFactory(communityRepository)
    }

    private val nowPlayingAdapter = activity.createListAdapter(remixList, R.layout.now_playing_item)

    var currentRemix: RemixDesc? = null
        private set
    /**
     * The running cover-and-scroller load started by updateCoverArtAndScroller;
     * reloadShoutScroller's coroutine is not stored here.
     */
    private var job: Job? = null

    init {
        nowPlayingAdapter.setNowPlayingMode(true)

        activity.findViewById<View>(R.id.backButton).setOnClickListener {
            activity.onBackPressed()
        }

        // The vote launcher callbacks read currentRemix when they fire, so the vote dialog
        // receives whichever track is current at that moment, or nothing once it is null.
        whenFeature(FeatureFlag.REMIX_64) {
            voteComposeView.setContent {
                VoteLauncherScreen(
                    voteLauncherViewModel.uiState,
                    loginDialogViewModel.uiState,
                    voteDialogViewModel.uiState,
                    voteDialogViewModel.events,
                    loginDialogViewModel.events,
                    { openWebBrowser(activity, "https://remix64.com/signup.html") },
                    loginDialogViewModel::login,
                    { currentRemix?.let { voteDialogViewModel.setRemix(it) } },
                    voteDialogViewModel::vote,
                    voteDialogViewModel::deleteVote
                )
            }
            activity.lifecycleScope.launch {
                // Dropping the first value the flow delivers means only later login-state changes
                // raise a toast; the collector ends with the activity's lifecycle scope.
                communityRepository.loggedInState.drop(1).collect {
                    when (it) {
                        Remix64CommunityRepository.LoggedInState.LOGGED_IN -> {
                            Toast.makeText(activity, Localize.text(R.string.login_complete_message), Toast.LENGTH_LONG).show()
                        }
                        Remix64CommunityRepository.LoggedInState.LOGGED_OUT -> {
                            Toast.makeText(activity, Localize.text(R.string.logout_complete_message), Toast.LENGTH_LONG).show()
                        }
                        Remix64CommunityRepository.LoggedInState.LOGIN_EXPIRED -> {
                            Toast.makeText(activity, Localize.text(R.string.login_expired_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    fun isShowing(): Boolean = viewFlipper.displayedChild == 1

    /**
     * currentRemix must be set before updateNowPlayingItem, which reads it; the flipper switches
     * to the page last, after the row, scroller, shortcut and vote state are updated.
     */
    fun showNowPlaying(playingTrack: RemixDesc) {
        currentRemix = playingTrack
        updateNowPlayingItem()
        commentsScroller.clearParts()
        setNowPlayingShortcutVisible(false)
        voteLauncherViewModel.setRemix(playingTrack)
        updateCoverArtAndScroller(playingTrack)
        viewFlipper.displayedChild = 1
    }

    /**
     * Reverses showNowPlaying: clearing currentRemix and cancelling job keeps a pending cover or
     * comment load from reaching the screen, and the main list adapter leaves now-playing mode and
     * is invalidated so its rows redraw.
     */
    fun onNowPlayingInBackground() {
        currentRemix = null; job?.cancel()
        fetchingTextView.text = ""
        fetchingTextView.visibility = View.INVISIBLE
        voteLauncherViewModel.nowPlayingVisible(false)
        activity.getRemixListAdapter().setNowPlayingMode(false)
        activity.getRemixListAdapter().notifyDataSetInvalidated()
        commentsScroller.stop()
        if (activity.player.getCurrentTrack() != null) {
            // Now playing is in background, display shortcut button to return to now playing
            setNowPlayingShortcutVisible(true)
        }
    }

    /**
     * Renders position 0 into the existing row view passed as convertView; the returned view is
     * discarded, so the row only changes if the adapter fills the view it is given.
     */
    fun updateNowPlayingItem() {
        remixList.clear()
        remixList.add(currentRemix)
        nowPlayingAdapter.getView(0, nowPlayingItemView, nowPlayingItemView.parent as ViewGroup)
    }

    /**
     * The scroller is stopped and emptied before the new track is set, and the new load waits 1400
     * ms after the cover's out-animation begins before fetching the next cover.
     */
    fun onNextTrackStarted(track: RemixDesc) {
        commentsScroller.stop()
        commentsScroller.clearParts()
        currentRemix = track
        updateNowPlayingItem()
        coverImageView.animateOut()
        voteLauncherViewModel.setRemix(track)
        updateCoverArtAndScroller(track, 1400.milliseconds)
    }

    fun stopScroller() {
        commentsScroller.stop()
    }

    fun startCommentScroller() {
        commentsScroller.start()
    }

    /**
     * Comments are reloaded only when the network returns, and reloadShoutScroller itself does
     * nothing unless the now-playing page is shown.
     */
    fun onNetworkAvailabilityChanged(available: Boolean) {
        voteLauncherViewModel.onNetworkAvailabilityChanged(available)
        if (available) {
            reloadShoutScroller()
        }
    }

    fun setNowPlayingShortcutVisible(visible: Boolean) {
        Timber.d("Set Now Playing shortcut visible: $visible")
        // Fading in makes the button visible when the animation starts, while fading out hides it
        // only when the animation ends, so the button stays visible throughout both fades.
        if (visible) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
            animation.setAnimationListener(FunAnimationListener(
                    onStart = { nowPlayingShortCutButton.visibility = View.VISIBLE }))
            nowPlayingShortCutButton.startAnimation(animation)
        } else {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            animation.setAnimationListener(FunAnimationListener(
                    onEnd = { nowPlayingShortCutButton.visibility = View.INVISIBLE }))
            nowPlayingShortCutButton.startAnimation(animation)
        }
    }

    /**
     * With the default zero delay the load starts at once, as from showNowPlaying;
     * onNextTrackStarted passes 1400 ms.
     */
    private fun updateCoverArtAndScroller(playingTrack: RemixDesc, startDelay: Duration = 0.milliseconds) {
        // Only the latest job is kept: an earlier job still running is cancelled, and so is this one
        // by onNowPlayingInBackground.
        job?.cancel()
        job = activity.lifecycleScope.launch {
            delay(startDelay)
            fetchAndDisplayCoverArt(playingTrack)

            whenFeatureSuspend(FeatureFlag.VOTE_SCROLLER) {
                // Timing covers only the comment fetch, not the cover load that ran before it.
                val start = System.currentTimeMillis()
                val marqueeText: String? = fetchCommentsScroller(playingTrack)
                val elapsed = System.currentTimeMillis() - start
                marqueeText?.let {
                    // Start the scroller no sooner than 1.5 s after the fetch began
                    delay(1.5.seconds - elapsed.milliseconds)
                    startCommentsScroller(it)
                }
            }
        }
    }

    /**
     * Fetches comments for currentRemix as read inside the coroutine and, on success, removes the
     * fetching text entirely (GONE) before starting the scroller.
     */
    fun reloadShoutScroller() {
        if (!isShowing()) {
            return
        }
        whenFeature(FeatureFlag.VOTE_SCROLLER) {
            activity.lifecycleScope.launch {
                val track = currentRemix ?: return@launch
                val marqueeText = fetchCommentsScroller(track)
                marqueeText?.let {
                    fetchingTextView.text = ""
                    fetchingTextView.visibility = View.GONE
                    this@NowPlayingHelper.startCommentsScroller(it)
                }
            }
        }
    }

    /**
     * The cover lookup runs on the IO dispatcher; setting the image and the 800 ms pause before
     * animateIn run on the main thread, and job cancellation stops either stage.
     */
    private suspend fun fetchAndDisplayCoverArt(playingTrack: RemixDesc) {
        val art = withContext(Dispatchers.IO) {
            // The cover is looked up for the track this load was started for, which stays set even
            // when playback stops during the start delay.
            CoverFetcherHelper.getCover(activity, playingTrack)
        }
        withContext(Dispatchers.Main) {
            coverImageView.setCoverImage(art)
            delay(800.milliseconds)
            coverImageView.animateIn()
        }
    }

    /**
     * Checks the VOTE_SCROLLER flag again, so a call from any path leaves the scroller untouched
     * when the feature is off.
     */
    private fun startCommentsScroller(marqueeText: String) {
        whenFeature(FeatureFlag.VOTE_SCROLLER) {
            commentsScroller.setHtmlContent(marqueeText)
            commentsScroller.start()
        }
    }

    /**
     * Maps each failure type of the repository result to its own message in fetchingTextView; a
     * success returns the result's value unchanged.
     */
    private suspend fun fetchCommentsScroller(playingTrack: RemixDesc): String? {
        val result = communityRepository.getShoutsForRemix(playingTrack)
        val exception = result.exceptionOrNull()
        // Failures of any other exception type show a general message; every failure returns
        // null, so callers never start the scroller.
        if (exception == null)
            return result.getOrNull()
        else if (exception is NetworkException) {
            showFetchError(R.string.io_error_for_comments)
        } else if (exception is HTTPException) {
            showFetchError(R.string.http_error_for_comments)
        } else if (exception is NoContentException) {
            showFetchError(R.string.no_content_for_comments)
        } else {
            showFetchError(R.string.unknown_error_for_comments)
        }
        return null
    }

    /**
     * errorText is a string resource id, resolved through the activity and shown in the otherwise
     * hidden fetching label.
     */
    private fun showFetchError(errorText: Int) {
        fetchingTextView.text = activity.getString(errorText)
        fetchingTextView.visibility = View.VISIBLE
    }
}
