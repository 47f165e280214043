/*
 * Drives the main list's playback under Robolectric. Each test starts from Playback.setUp's
 * cleared device state, launches the app and registers media info for the first row's stream, so
 * the shadow MediaPlayer can prepare and start it. Tests then act through row buttons, the
 * recorded MediaSession callback, system broadcasts, the audio focus listener or notification
 * actions. They check the newest created player, the row's flippers and background, the
 * PlaybackState that SessionRecorder captured and notification 0. VisualizerDevice gives the
 * analyzer a capture size range.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Playback.mediaAt;
import static dk.dallaza.rko.Playback.notificationPosted;
import static dk.dallaza.rko.Playback.pauseFlipper;
import static dk.dallaza.rko.Playback.player;
import static dk.dallaza.rko.Playback.playing;
import static dk.dallaza.rko.Playback.remixInRow;
import static dk.dallaza.rko.Playback.rowPlaying;
import static dk.dallaza.rko.ListScreen.row;
import static dk.dallaza.rko.Playback.session;
import static dk.dallaza.rko.Playback.sessionState;
import static dk.dallaza.rko.Playback.streamUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.Visualizer;
import android.media.session.PlaybackState;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.analyzer.SpectrumAnalyzerView;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.model.RemixDesc;

/** J3 streaming with the analyzer (J31) and progress bar (J32), J4 pause/resume/stop, J34. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {Playback.SessionRecorder.class, Playback.VisualizerDevice.class})
public class PlaybackTest {

    private RKOMainActivity activity;
    // The remix in the first list row; only its stream URL gets media info, so every playback test
    // here plays this one remix.
    private RemixDesc remix;

    @Before
    public void launchAndPickTheFirstRow() throws Exception {
        // Reset before launching, so the players list, the session recorder and the previewed set
        // carry nothing from an earlier test when the app first uses them.
        Playback.setUp();
        activity = AppDriver.launch();
        remix = remixInRow(activity, 0);
        // streamUrl keeps only the download URL's file name: a download URL ending in
        // "/download.php/112/name.mp3" is played from StubServer's base URL plus
        // "/rko/mp3/name.mp3".
        mediaAt(streamUrl(remix));
    }

    @Test
    public void analyzerResumedAfterItsStopDrawsOnlyOnce() {
        // A one-element array, because the anonymous subclass can only capture an effectively
        // final local and still needs to change the count.
        int[] frames = {0};
        // Overriding invalidate counts each drawing request and draws nothing.
        SpectrumAnalyzerView view = new SpectrumAnalyzerView(activity) {
            @Override
            public void invalidate() {
                frames[0]++;
            }
        };
        // Run briefly, stop, then report resumed playback; a resumed analyzer that restarted its
        // repeating frames would push the count far above one.
        view.start(1);
        ListScreen.idle(100);
        view.stopAnimating();
        view.notifyPlaybackResumed();
        // Zeroed after the resume, so only the requests in the following second are counted.
        frames[0] = 0;
        ListScreen.idle(1000);
        assertEquals(1, frames[0]);
    }

    @Test
    public void streamsARemixFromItsRow() throws Exception {
        // Clicked directly rather than through Playback.play, so the toast and the buffering
        // progress image can be checked before the player has started.
        row(activity, remix).findViewById(R.id.playImageView).performClick();
        assertTrue(ShadowToast.showedToast("Streaming track:\n" + remix.getTrackTitle()));
        assertEquals(R.drawable.new_progress_bar_buffering, progressImage());

        // playing is true only once the newest player created in this test is in the STARTED
        // state.
        AppDriver.waitFor(Playback::playing);
        assertEquals(streamUrl(remix), shadowOf(player()).getSourceUri().toString());
        assertTrue(rowPlaying(row(activity, remix)));
        // 0 means the row's pause flipper offers pause, not resume.
        assertEquals(0, pauseFlipper(row(activity, remix)));
        assertEquals(R.drawable.new_progress_bar_full, progressImage());
        // The Visualizer is read from the analyzer's private field; an enabled one is attached to
        // playback.
        assertTrue(visualizer().getEnabled());

        // SessionRecorder kept the metadata that the app passed to MediaSession.setMetadata.
        MediaMetadata metadata = Playback.SessionRecorder.latest.metadata;
        assertEquals(remix.getTrackTitle(), metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(remix.getArranger(), metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
        assertTrue(notificationPosted());
    }

    @Test
    public void pausesResumesAndStopsFromTheRow() {
        // play clicks the row and waits until a new player exists and has started.
        Playback.play(activity, remix);
        row(activity, remix).findViewById(R.id.pauseImageView).performClick();
        // Checked right after the click with no waiting: pausing takes effect while the click is
        // handled.
        assertFalse(playing());
        assertEquals(1, pauseFlipper(row(activity, remix)));

        row(activity, remix).findViewById(R.id.resumeImageView).performClick();
        assertTrue(playing());
        assertEquals(0, pauseFlipper(row(activity, remix)));

        // Stopping clears the row's playing look and removes notification 0.
        row(activity, remix).findViewById(R.id.stopImageView).performClick();
        assertFalse(rowPlaying(row(activity, remix)));
        assertFalse(notificationPosted());
    }

    @Test
    public void pausesResumesAndStopsFromTheMediaSession() {
        Playback.play(activity, remix);
        // 60,000 ms lies inside the 600,000 ms duration that mediaAt registered for this stream.
        session().onSeekTo(60_000);
        // Waits for a later PlaybackState whose position has reached the seek target, because the
        // seek is not reflected at once.
        AppDriver.waitFor(() -> Playback.SessionRecorder.latest.state.getPosition() >= 60_000);
        session().onPause();
        assertFalse(playing());
        assertEquals(PlaybackState.STATE_PAUSED, sessionState());
        // The paused state must report exactly where the player stopped.
        assertEquals(player().getCurrentPosition(), Playback.SessionRecorder.latest.state.getPosition());
        assertEquals(1, pauseFlipper(row(activity, remix)));

        session().onPlay();
        assertTrue(playing());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());

        session().onStop();
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
        assertFalse(rowPlaying(row(activity, remix)));
        assertFalse(notificationPosted());
    }

    @Test
    public void pausesWhenTheHeadsetIsUnpluggedOrAudioBecomesNoisy() {
        Context app = ApplicationProvider.getApplicationContext();
        Playback.play(activity, remix);
        // ACTION_HEADSET_PLUG with a state extra of 0 reports the headset as unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppDriver.waitFor(() -> !playing());
        assertTrue(ShadowToast.showedToast("PAUSE: Headphones unplugged!"));
        assertEquals(PlaybackState.STATE_PAUSED, sessionState());
        assertEquals(1, pauseFlipper(row(activity, remix)));

        row(activity, remix).findViewById(R.id.resumeImageView).performClick();
        assertTrue(playing());
        // A noisy-audio broadcast also pauses playback; unlike the unplug, no toast is checked.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppDriver.waitFor(() -> !playing());
    }

    @Test
    public void followsTheAudioFocus() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Playback.play(activity, remix);
        // The listener comes from the last focus request the app made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss pauses and gain resumes the same track; the permanent loss below stops
        // it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        assertEquals(1, pauseFlipper(row(activity, remix)));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        assertEquals(0, pauseFlipper(row(activity, remix)));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(rowPlaying(row(activity, remix)));
        assertFalse(notificationPosted());
    }

    @Test
    public void asksToDownloadARemixThatWasPreviewedBefore() {
        // setUp cleared the previewed set, so this first play streams without asking.
        row(activity, remix).findViewById(R.id.playImageView).performClick();
        assertFalse(remix.isPreviewed());
        AppDriver.waitFor(Playback::playing);
        row(activity, remix).findViewById(R.id.stopImageView).performClick();
        // The player count after the first play; the second play must not add to it.
        int players = Playback.players.size();

        row(activity, remix).findViewById(R.id.playImageView).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Remix already previewed!", dialog.getTitle().toString());
        assertEquals("Do you want to download " + remix.getTrackTitle() + " ?", dialog.getMessage().toString());
        assertEquals(players, Playback.players.size());
    }

    @Test
    public void pausesAndQuitsFromTheNotification() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Playback.play(activity, remix);
        // actions[0] is the pause action; send delivers its PendingIntent as the system would.
        shadowOf(manager).getNotification(0).actions[0].actionIntent.send();
        AppDriver.waitFor(() -> !playing());
        assertEquals(1, pauseFlipper(row(activity, remix)));

        // actions[1] quits, which finishes the activity.
        shadowOf(manager).getNotification(0).actions[1].actionIntent.send();
        AppDriver.waitFor(activity::isFinishing);
    }

    @Test
    public void leavesNoCurrentTrackWhenTheDownloadedFileIsMissing() {
        // Marked as downloaded although the test wrote no file for it, so play looks for a local
        // file that is missing.
        remix.setDownloaded(true);
        row(activity, remix).findViewById(R.id.playImageView).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playback_error_not_found)));
        assertNull(activity.getPlayer().getCurrentTrack());
    }

    private int progressImage() {
        View progress = activity.findViewById(R.id.playProgressView);
        // The resource id the drawable was created from tells buffering and full apart.
        return shadowOf(((android.widget.ImageView) progress).getDrawable()).getCreatedFromResId();
    }

    /** The Visualizer that the analyzer attached to the player's audio session. */
    private Visualizer visualizer() throws ReflectiveOperationException {
        // getDeclaredField searches only the view's own runtime class, not its superclasses.
        Field field = activity.findViewById(R.id.spectrumAnalyzer).getClass().getDeclaredField("visualizer");
        field.setAccessible(true);
        return (Visualizer) field.get(activity.findViewById(R.id.spectrumAnalyzer));
    }
}
