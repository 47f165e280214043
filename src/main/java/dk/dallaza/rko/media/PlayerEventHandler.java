/*
 * Bridges one Android MediaPlayer to the app's screen, its media session and its system
 * notification, and pauses playback when headphones are unplugged or audio becomes noisy.
 * RKOPlayer hands each new player to onPlayRequested and then connectPlayer, which registers this
 * object for all five MediaPlayer callbacks. onPrepared starts playback and publishes state,
 * onInfo tracks buffering, and onCompletion or the buffering timeout runs playbackStopped and may
 * advance through the offline list. The fields currentPlaying, prepared and mediaSession are
 * shared by these callbacks and by the remote-control callbacks built in setupMediaSession.
 */
package dk.dallaza.rko.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import dk.dallaza.analyzer.SpectrumAnalyzerView;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.helpers.CoverFetcherHelper;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.util.ImageUtils;

import timber.log.Timber;

public class PlayerEventHandler extends BroadcastReceiver
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {

    /**
     * Milliseconds a stream may stay unprepared before the timeout runnable resets and releases
     * the player: 30 * 1000 = 30000 ms.
     */
    public static final int INITIAL_BUFFERING_TIMEOUT = 30 * 1000;

    /**
     * Guards bufferingTimeoutHandler, so a start and a stop on different threads cannot leave an
     * old timer running.
     */
    private final Object bufferTimeoutLock = new Object();
    private final RKOMainActivity activity;

    private RemixDesc currentPlaying;
    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private PlayProgressView progressView;
    private SpectrumAnalyzerView spectrumAnalyzerView;
    private BufferingTimeoutHandler bufferingTimeoutHandler;
    private RKOPlayer rkoplayer;
    /**
     * False from onPlayRequested until onPrepared; it separates a stream still buffering from one
     * that is paused.
     */
    private boolean prepared;
    private Toast bufferToast;
    private boolean visualizerEnabled = true;
    /**
     * Set by onBridgedPlay; while true, the now-playing shortcut is neither shown nor hidden, and
     * onPrepared clears it again.
     */
    private boolean bridgedPlayDetected;

    public PlayerEventHandler(RKOMainActivity activity) {
        this.activity = activity;
        // Receives the broadcasts for the lifetime of the handler; onDestroy unregisters it.
        setupHeadsetListener();
    }

    private void setupHeadsetListener() {
        IntentFilter unplugged = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        IntentFilter becomingNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        activity.registerReceiver(this, unplugged);
        activity.registerReceiver(this, becomingNoisy);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For ACTION_HEADSET_PLUG a state of 0 means unplugged; the noisy broadcast carries no
        // such extra, so it also reads 0 here.
        int state = intent.getIntExtra("state", 0);
        boolean playing = false;
        try {
            // isPlaying can throw IllegalStateException on a player in a bad state, which is
            // treated as not playing.
            playing = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException ex) {
            // ignore
        }
        // Ensure that headphones have been disconnected and the player is playing
        if ((state == 0 || TextUtils.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                && playing) {
            // Passing true also abandons audio focus, so a later focus gain does not restart
            // playback by itself.
            rkoplayer.pause(true);
            Toast.makeText(activity, "PAUSE: Headphones unplugged!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.w("onCompletion invoked");
        // Kept before playbackStopped, because that call sets currentPlaying to null.
        RemixDesc lastRemix = currentPlaying;
        playbackStopped();
        rkoplayer.abandonAudioFocus();

        // Auto-advance applies only to a downloaded track while the offline list is shown; a
        // streamed track just stops.
        if (lastRemix.isDownloaded() && activity.isShowingOfflineContent()) {
            RemixDesc trailingRemix = activity.getRemixListAdapter().getTrailingRemix(lastRemix);
            if (trailingRemix != null) {
                activity.playRemix(trailingRemix);
            } else {
                Toast.makeText(activity, "End of playlist reached.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Timber.w("onInfo invoked");
        // Dismisses the previous buffering toast so toasts do not queue up on repeated buffering
        // events.
        if(bufferToast != null) {
            bufferToast.cancel();
        }
        switch (what) {
            // Start
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                setProgressViewBufferState(mp, true);
                bufferToast = Toast.makeText(activity, "Buffering...", Toast.LENGTH_LONG);
                bufferToast.show();
                // While buffering, only stop is offered, at position 0 and speed 1.
                mediaSession.setPlaybackState(
                        new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP)
                        .setState(PlaybackState.STATE_BUFFERING, 0, 1)
                        .build());
                // Returning true marks the info event as handled.
                return true;

            // End
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                setProgressViewBufferState(mp, false);
                updateMediaSession(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.w("onError invoked. What = " + what + ", extra = " + extra);
        Toast.makeText(activity, "A playback error occurred!", Toast.LENGTH_LONG).show();
        // Returning false makes MediaPlayer call onCompletion next, so an error is cleaned up the
        // same way as the end of the track.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Timber.w("onPrepared invoked");
        // Stopping the timer first keeps its runnable from resetting a player that has just become
        // ready.
        stopBufferingTimeoutTimer();
        prepared = true;
        mp.start();
        if(visualizerEnabled) {
            // The analyzer is bound to this player's audio session id, which exists only once the
            // player is prepared.
            activity.runOnUiThread(() -> spectrumAnalyzerView.start(mp.getAudioSessionId()));
        }
        activity.runOnUiThread(() -> progressView.notifyPlayStarted(mp));
        // Ensure that the now playing shortcut is visible
        if (!activity.isNowPlayingScreenShowing() && !bridgedPlayDetected) {
            activity.getNowPlayingHelper().setNowPlayingShortcutVisible(true);
        }
        updateMediaSession(true);
        // The stream has started, so it now counts as previewed
        activity.getRKOPreferences().markTrackAsPreviewed(currentPlaying);
        // Send notification to android
        MusicNotificationHelper.buildSystemNotification(activity, currentPlaying, mediaSession);
        bridgedPlayDetected = false;
    }

    private void updateMediaSession(boolean started) {
        // Paused means prepared, still on currentPlaying, and not playing; a track that is still
        // buffering is not paused.
        boolean paused = isPaused(currentPlaying);
        if (started && !paused) {
            // For a downloaded track with the offline list shown, the actions become
            // PAUSE|STOP|SEEK_TO|SKIP_TO_NEXT|SKIP_TO_PREVIOUS; a stream gets only the first
            // three.
            long actions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SEEK_TO;

            if (currentPlaying != null && currentPlaying.isDownloaded()) {
                // Since we play next and previous tracks from the offline list
                // only set them as active actions if the offline list is shown.
                if(activity.isShowingOfflineContent()) {
                    actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                }
            }
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setActions(actions)
                            .setState(PlaybackState.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 1.0f)
                            .build());
        } else if (paused) {
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY)
                            .setState(PlaybackState.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f)
                            .build());
        } else {
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY)
                            .setState(PlaybackState.STATE_STOPPED, 0, 1.0f)
                            .build());
            // The stopped branch releases the session; the next onPlayRequested builds a new one
            // in setupMediaSession.
            mediaSession.release();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Timber.w("onSeekComplete invoked");
        updateMediaSession(true);
    }

    /**
     * Must run before prepareAsync and before startBufferingTimeOutTimer, because both the timer
     * and the callbacks read the mediaPlayer and currentPlaying fields set here.
     */
    public void onPlayRequested(MediaPlayer player, RemixDesc track) {
        this.mediaPlayer = player;
        this.currentPlaying = track;
        this.prepared = false;
        activity.updateRemixListUI();
        setProgressViewBufferState(player, true);
        setupMediaSession(currentPlaying);
    }

    public void onPlaybackInterrupted() {
        playbackStopped();
    }

    private void playbackStopped() {
        Timber.d("Playback stopped");
        // Clearing currentPlaying here makes isPlaybackStarted and isPaused false for every track.
        currentPlaying = null;
        progressView.notifyPlayStopped();
        spectrumAnalyzerView.notifyPlayStopped();
        MusicNotificationHelper.deleteNotification(activity);
        activity.updateRemixListUI();

        // Hide the now playing shortcut if not in playing screen
        if (prepared && !activity.getNowPlayingHelper().isShowing() && !bridgedPlayDetected) {
            activity.getNowPlayingHelper().setNowPlayingShortcutVisible(false);
        }
        // RKOPlayer.stop clears its player before it calls back here, so this call returns at once
        // when reached from that path.
        activity.getPlayer().stop();
        updateMediaSession(false);
    }

    public void onPaused() {
        spectrumAnalyzerView.notifyPlaybackPaused();
        // A pause offers both play and stop, and keeps the current position so controllers show
        // where playback halted.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY)
                .setState(PlaybackState.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f)
                .build());
        activity.updateRemixListUI();
    }

    public void onResumed() {
        spectrumAnalyzerView.notifyPlaybackResumed();
        updateMediaSession(true);
        activity.updateRemixListUI();
    }

    public void connectPlayer(RKOPlayer player, MediaPlayer mediaPlayer) {
        this.rkoplayer = player;
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Handles reattaching to a player that is already playing, so setProgressView must have
        // been called before.
        if (mediaPlayer.isPlaying()) {
            progressView.onApplicationResumed();
        }
    }

    public void setProgressView(PlayProgressView view) {
        this.progressView = view;
    }

    public void setSpectrumAnalyzerView(SpectrumAnalyzerView spectrumAnalyzerView) {
        this.spectrumAnalyzerView = spectrumAnalyzerView;
    }

    public boolean isPlaybackStarted(RemixDesc track) {
        // Compares with equals, so a different RemixDesc instance for the same track still matches
        // if RemixDesc defines equals that way.
        return currentPlaying != null  && currentPlaying.equals(track);
    }

    public boolean isPaused(RemixDesc track) {
        return prepared && currentPlaying != null && currentPlaying.equals(track)
                && mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    private void setProgressViewBufferState(MediaPlayer mp, boolean isBuffering) {
        Timber.d("Buffering state changed: "+isBuffering);
        // Posted to the UI thread because the progress view is a view and these calls may come
        // from player callbacks.
        activity.runOnUiThread(() -> progressView.setBuffering(mp, isBuffering));
    }

    public void onDestroy() {
        MusicNotificationHelper.deleteNotification(activity);
        activity.unregisterReceiver(this);
    }

    public void onBridgedPlay() {
        bridgedPlayDetected = true;
        Timber.d("Bridged play detected");
    }

    public void startBufferingTimeOutTimer() {
        synchronized (bufferTimeoutLock) {
            // The timer captures the current mediaPlayer field, so it must start only after
            // onPlayRequested has stored the new player.
            bufferingTimeoutHandler = new BufferingTimeoutHandler(mediaPlayer);
            bufferingTimeoutHandler.start();
        }
    }

    public void stopBufferingTimeoutTimer() {
        synchronized (bufferTimeoutLock) {
            if(bufferingTimeoutHandler != null) {
                bufferingTimeoutHandler.cancel();
                bufferingTimeoutHandler = null;
            }
        }
    }

    public void interruptBuffering() {
        // Only an unprepared player is reset here; a prepared one is left for the caller to stop
        // and release.
        if (!prepared && currentPlaying != null) {
            // If we are not prepared, playback needs to be interrupted
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void setVisualizerEnabled(boolean enabled) {
        this.visualizerEnabled = enabled;
    }

    /**
     * A Handler made with no Looper argument posts to the Looper of the thread that creates it,
     * here the thread that calls startBufferingTimeOutTimer.
     */
    private  class BufferingTimeoutHandler extends Handler {

        boolean cancelled = false;
        final Runnable runnable;

        BufferingTimeoutHandler(final MediaPlayer player) {
            runnable = () -> {
                // this is the handler itself, the same monitor as start and cancel, so a cancel
                // that takes the lock first always prevents the reset.
                synchronized (this) {
                    if (!cancelled) {
                        try {
                            player.reset();
                        } catch (Exception e) {
                            // ignore
                        }
                        try {
                            player.release();
                        } catch (Exception e) {
                            // ignore
                        }
                        Toast.makeText(activity, "Buffering timeout!", Toast.LENGTH_LONG).show();
                        // Reuses the completion path, so a timed-out offline track advances to the
                        // next one like a finished one.
                        PlayerEventHandler.this.onCompletion(player);
                    }
                }
            };
        }

        public synchronized void start() {
            postDelayed(runnable, PlayerEventHandler.INITIAL_BUFFERING_TIMEOUT);
        }

        synchronized void cancel() {
            // The flag covers a runnable already dequeued but waiting for the lock, which
            // removeCallbacks alone cannot stop.
            cancelled = true;
            removeCallbacks(runnable);
        }
    }

    private void setupMediaSession(RemixDesc track) {
        // A new session is made for each play request, carrying the callbacks and metadata for
        // that track.
        mediaSession = new MediaSession(activity, "RKO2GO");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                Timber.d("onPlay invoked by remote control");
                rkoplayer.resume();
            }

            @Override
            public void onStop() {
                Timber.d("onStop invoked by remote control");
                rkoplayer.stop();
                activity.updateRemixListUI();
            }

            @Override
            public void onPause() {
                Timber.d("onPause invoked by remote control");
                rkoplayer.pause(true);
            }

            @Override
            public void onSkipToNext() {
                Timber.d("onSkipToNext invoked by remote control");
                // Captured before playbackStopped sets currentPlaying to null.
                RemixDesc currentTrack = currentPlaying;
                rkoplayer.stop();
                playbackStopped();

                if (currentTrack.isDownloaded() && activity.isShowingOfflineContent()) {
                    RemixDesc trailingRemix = activity.getRemixListAdapter().getTrailingRemix(currentTrack);
                    if (trailingRemix != null) {
                        activity.playRemix(trailingRemix);
                    } else {
                        Toast.makeText(activity, "End of playlist reached.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onSkipToPrevious() {
                Timber.d("onSkipToPrevious invoked by remote control");
                RemixDesc currentTrack = currentPlaying;
                rkoplayer.stop();
                playbackStopped();

                if (currentTrack.isDownloaded() && activity.isShowingOfflineContent()) {
                    // Mirrors onSkipToNext, but steps to the preceding remix in the offline list.
                    RemixDesc precedingRemix = activity.getRemixListAdapter().getPrecedingRemix(currentTrack);
                    if (precedingRemix != null) {
                        activity.playRemix(precedingRemix);
                    } else {
                        Toast.makeText(activity, "End of playlist reached.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onSeekTo(long pos) {
                // The position is cast to int because MediaPlayer.seekTo takes milliseconds as an
                // int.
                mediaPlayer.seekTo((int)pos);
            }
        });

        Bitmap cover = CoverFetcherHelper.getCover(activity, track);
        // The cover is made square before it goes into the session metadata as album art.
        cover = ImageUtils.createSquaredBitmap(cover);

        MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
        metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.getTrackTitle())
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, track.getArranger())
                .putString(MediaMetadata.METADATA_KEY_COMPOSER, track.getComposer())
                .putString(MediaMetadata.METADATA_KEY_DATE, track.getFormattedDate())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, track.getDurationAsMs())
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);

        mediaSession.setMetadata(metaDataBuilder.build());
        // Activating the session lets media buttons and system controllers reach the callbacks
        // above.
        mediaSession.setActive(true);
    }
}
