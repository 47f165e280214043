/*
 * Plays one remix at a time, either streamed from a URL built from string resources or from a
 * downloaded file, and handles audio focus. play tears down any previous player, creates a
 * MediaPlayer, tells PlayerEventHandler about it and prepares it asynchronously; the handler then
 * starts playback in onPrepared. stop, pause and resume change the player and report back to the
 * same handler, while onAudioFocusChange maps system focus changes onto those calls.
 */
package dk.dallaza.rko.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import dk.dallaza.rko.R;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.util.DialogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import timber.log.Timber;

public class RKOPlayer implements AudioManager.OnAudioFocusChangeListener {

    private final Context context;
    private final RKOMediaStorage rkoStorage;
    /**
     * Null when nothing is loaded; every public method checks for this before using it.
     */
    private MediaPlayer mediaPlayer;
    private PlayerEventHandler eventHandler;
    private RemixDesc currentTrack;

    public RKOPlayer(Context context) {
        this.context = context;
        rkoStorage = RKOMediaStorage.INSTANCE;
    }

    /**
     * Connects at once if a player already exists, so a new handler can attach to a track that is
     * still playing.
     */
    public void setEventHandler(PlayerEventHandler viewEventHandler) {
        this.eventHandler = viewEventHandler;
        if(mediaPlayer != null) {
            connectEventHandler();
        }
    }

    public void play(RemixDesc track) {
        // Any earlier player is released first, so at most one MediaPlayer exists at a time.
        stop();
        currentTrack = track;
        Uri playbackUri;
        if(!track.isDownloaded()) {
            // The stream URL is the main_url resource, then download_path, then the track's remote
            // file name, joined with no separator added.
            playbackUri = Uri.parse(context.getResources().getString(R.string.main_url) +
                    context.getResources().getString(R.string.download_path) +
                    track.getRemoteFileName());
            Toast.makeText(context, "Streaming track:\n" + track.getTrackTitle(),Toast.LENGTH_SHORT).show();
        } else {
            try {
                playbackUri = rkoStorage.getPlaybackUri(track);
            } catch (FileNotFoundException e) {
                // A downloaded track whose file cannot be found is reported and skipped, with no
                // player created.
                Toast.makeText(context, context.getString(R.string.playback_error_not_found), Toast.LENGTH_SHORT).show();
                currentTrack = null;
                return;
            }
        }
        try {
            Timber.d("Attempting to play URI: %s", playbackUri);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, playbackUri);
            // The handler gets the player before prepareAsync, so its fields are set when
            // onPrepared or the timeout fires.
            eventHandler.onPlayRequested(mediaPlayer, track);
            connectEventHandler();
            mediaPlayer.prepareAsync();
            eventHandler.startBufferingTimeOutTimer();
        } catch (IOException e) {
            DialogUtils.showErrorDialog(context, "An error occurred while initializing the media player!");
            eventHandler.onPlaybackInterrupted();
            abandonAudioFocus();
        }
    }

    /**
     * Does nothing when no player exists, which also ends the loop when the handler calls back
     * into stop.
     */
    public void stop() {
        if (mediaPlayer != null) {
            eventHandler.stopBufferingTimeoutTimer();
            eventHandler.interruptBuffering();
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException ex) {
                // ignore
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                // ignore
            }
            // Cleared before onPlaybackInterrupted, because that callback calls stop again through
            // the activity.
            mediaPlayer = null;
            currentTrack = null;
            abandonAudioFocus();
            eventHandler.onPlaybackInterrupted();
        }
    }

    private void connectEventHandler() {
        if (eventHandler != null) {
            eventHandler.connectPlayer(this, mediaPlayer);
        }
    }

    public void destroy() {
        stop();
    }

    /**
     * Passing false keeps focus during a transient loss, so a later AUDIOFOCUS_GAIN can resume
     * playback.
     */
    public void pause(boolean abandonFocus) {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            eventHandler.onPaused();
        }
        if(abandonFocus) {
            abandonAudioFocus();
        }
    }

    public boolean isPaused() {
        // True for any loaded player that is not playing, including one that is still preparing.
        return mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public void resume() {
        if (mediaPlayer != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Playback restarts only when focus is granted; if it is refused, the player stays
            // paused.
            if (audioManager != null
                    && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer.start();
                eventHandler.onResumed();
            }
        }
    }

    public RemixDesc getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    // Set volume of player to full
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                // Resumes after a transient loss that paused the player; resume asks for focus
                // again before starting.
                if (isPaused()) {
                    // If we have focus now or gained it back, but playback is not active, start the playback
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // If we lost audio focus entirely, stop the playback
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // If we lost focus temporarily, pause the player
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // If we lost focus temporarily, but we can duck, lower the volume
                if (mediaPlayer != null) {
                    // Ducking lowers the volume to 20 percent; the AUDIOFOCUS_GAIN case sets it
                    // back to 1.0.
                    mediaPlayer.setVolume(0.2f, 0.2f);
                }
                break;
        }
    }

    /**
     * Package-private so PlayerEventHandler can give up focus when a track completes.
     */
    void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }
}
