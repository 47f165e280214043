package dk.dallaza.rko;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.model.RemixDesc;
import stubs.StubServer;

/**
 * What the playback tests share: the device's part of playback (media info for each source, the
 * players it made, the system's record of the app's media session) and finding a remix's row.
 */
final class Playback {

    /** Every MediaPlayer the app created in this test, oldest first. */
    static final List<MediaPlayer> players = new ArrayList<>();

    private Playback() {
    }

    /** Fresh device state for one test, with the play permissions granted. */
    static void setUp() throws ReflectiveOperationException {
        // The stub server, the players list and the recorded session are static and outlive a
        // test, so each test starts by clearing them.
        StubServer.reset();
        players.clear();
        SessionRecorder.latest = null;
        // Every MediaPlayer the app creates is appended here, so players.size() counts creations
        // and player() is the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // RKOPreferences is a process-wide singleton that outlives each test's Application; a
        // fresh Application stands for a fresh install, so no remix has been previewed yet.
        Application app = ApplicationProvider.getApplicationContext();
        // The field is private and reached by name; renaming it in RKOPreferences makes every
        // playback test fail here with NoSuchFieldException.
        Field previewed = RKOPreferences.class.getDeclaredField("previewedTracks");
        previewed.setAccessible(true);
        ((Set<?>) previewed.get(RKOPreferences.getInstance(app))).clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Tells the device's media player what it finds at uri. */
    static void mediaAt(String uri) {
        // The source must equal what the app passes to setDataSource. The media lasts 600,000 ms
        // (ten minutes) and prepares after 50 ms, so playing starts only after the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(600_000, 50));
    }

    static String streamUrl(RemixDesc remix) {
        String url = remix.getDownloadUrl();
        // The download URL's last path segment is served under /rko/mp3/. For example,
        // ".../download.php/112/Mira_Kesselring_Cybernoid_Metal.mp3" becomes baseUrl +
        // "/rko/mp3/Mira_Kesselring_Cybernoid_Metal.mp3". With no '/', the whole URL is kept.
        return StubServer.baseUrl() + "/rko/mp3/" + url.substring(url.lastIndexOf('/') + 1);
    }

    static MediaPlayer player() {
        // Throws IndexOutOfBoundsException before the app has made any player.
        return players.get(players.size() - 1);
    }

    static boolean playing() {
        // The emptiness check keeps player() from throwing before the first player exists.
        return !players.isEmpty() && shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Taps a row's play button and waits until the device plays the stream. */
    static void play(RKOMainActivity activity, RemixDesc remix) {
        // Counting first makes the wait need a new player, not one still STARTED from an earlier
        // play.
        int before = players.size();
        ListScreen.row(activity, remix).findViewById(R.id.playImageView).performClick();
        AppDriver.waitFor(() -> players.size() > before && playing());
    }

    static RemixDesc remixInRow(RKOMainActivity activity, int index) {
        // The index counts the list's child views. Each play button's tag holds its RemixDesc.
        return (RemixDesc) AppDriver.list(activity).getChildAt(index).findViewById(R.id.playImageView).getTag();
    }

    /** Whether the row shows remix as playing: its playing background and stop in place of play. */
    static boolean rowPlaying(View row) {
        View background = row.findViewById(R.id.listLayout);
        // Child 1 of the play flipper is the stop button.
        return shadowOf(background.getBackground()).getCreatedFromResId() == R.drawable.item_gradient_playing
                && ((ViewFlipper) row.findViewById(R.id.playButtonFlipper)).getDisplayedChild() == 1
                && row.findViewById(R.id.pauseButtonFlipper).getVisibility() == View.VISIBLE;
    }

    /** 0 when the row offers pause, 1 when it offers resume. */
    static int pauseFlipper(View row) {
        return ((ViewFlipper) row.findViewById(R.id.pauseButtonFlipper)).getDisplayedChild();
    }

    static boolean notificationPosted() {
        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0) != null;
    }

    static int sessionState() {
        // Throws NullPointerException if no session has set a callback since setUp.
        return SessionRecorder.latest.state.getState();
    }

    static MediaSession.Callback session() {
        return SessionRecorder.latest.callback;
    }

    /** The device's audio effects: the capture sizes its Visualizer supports. */
    @Implements(Visualizer.class)
    public static class VisualizerDevice extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The smallest and largest capture sizes, 128 and 1024.
            return new int[]{128, 1024};
        }
    }

    /** The system's side of the app's MediaSession: records what the app hands to it. */
    @Implements(MediaSession.class)
    public static class SessionRecorder {
        static SessionRecorder latest;
        MediaSession.Callback callback;
        MediaMetadata metadata;
        PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // latest is set only here, so it is the last session that set a callback.
            latest = this;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }
    }
}
