/*
 * Checks that playback started from the downloads list walks along it. Completion of one remix
 * starts the next row, the media session's skip next and skip previous move between rows, and
 * completing the last row ends with a toast without creating another player. Setup inserts three
 * downloaded rows into the database and maps each media id to a file in the fake MediaStore. It
 * also registers each content URI with Playback.mediaAt and then opens the Downloads list. The
 * MediaStore location preference is set before each test and cleared after it.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.Playback.mediaAt;
import static dk.dallaza.rko.Playback.player;
import static dk.dallaza.rko.Playback.remixInRow;
import static dk.dallaza.rko.Playback.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.session.PlaybackState;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.db.RKOQueryHelper;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.model.RemixDesc;

/** J5: in the downloads list, completion and the session's skip next/previous move along it. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {Playback.SessionRecorder.class, Playback.VisualizerDevice.class})
public class DownloadsPlaylistTest {

    // Base content URI; a remix plays from MEDIA + "/" + its local file name, which for these rows
    // is the media id.
    private static final String MEDIA = "content://media/external/audio/media";

    private RKOMainActivity activity;
    private Device.MediaStoreProvider store;

    /**
     * Three remixes downloaded earlier: their rows in the app's database, and their files in the
     * device's MediaStore, where the app's default location keeps downloads.
     */
    @Before
    public void launchWithThreeDownloads() throws Exception {
        Playback.setUp();
        Context app = ApplicationProvider.getApplicationContext();
        store = Device.MediaStoreProvider.register();
        // Points the app's default download location at MEDIA so that local file names resolve to
        // content URIs under it.
        RKOPreferences.getInstance(app).setMediaStoreLocation(MEDIA);
        RKOQueryHelper database = new RKOQueryHelper(app);
        database.insertRemix(downloaded(103, "Hubbard_Rob/Commando.sid", "Nordic_Fuzz_Unit_Commando_Trance.mp3", 20190201, "41"));
        database.insertRemix(downloaded(104, "M-R/Out_Run.sid", "The_Rasterbeams_Out_Run_Synthwave.mp3", 20190221, "42"));
        database.insertRemix(downloaded(107, "Hubbard_Rob/Delta.sid", "Jonna_Vektor_Delta_Orchestral.mp3", 20190503, "43"));

        activity = AppDriver.launch();
        ListScreen.choose(activity, "Downloads");
    }

    @After
    public void forgetTheMediaStoreLocation() {
        RKOPreferences.getInstance(ApplicationProvider.getApplicationContext()).setMediaStoreLocation(null);
    }

    @Test
    public void playsTheDownloadsInTurn() {
        RemixDesc first = remixInRow(activity, 0);
        RemixDesc second = remixInRow(activity, 1);
        RemixDesc third = remixInRow(activity, 2);
        Playback.play(activity, first);
        // Row 0 plays media id 43, and the session offers skip to next because more rows follow.
        assertEquals(MEDIA + "/43", shadowOf(player()).getSourceUri().toString());
        long actions = Playback.SessionRecorder.latest.state.getActions();
        assertTrue((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);

        shadowOf(player()).invokeCompletionListener();
        AppDriver.waitFor(() -> playing(second));
        session().onSkipToNext();
        AppDriver.waitFor(() -> playing(third));
        session().onSkipToPrevious();
        AppDriver.waitFor(() -> playing(second));
        session().onSkipToNext();
        AppDriver.waitFor(() -> playing(third));

        // Player count is taken before the last completion; an unchanged count shows no new player
        // was made at the end of the list.
        int players = Playback.players.size();
        shadowOf(player()).invokeCompletionListener();
        AppDriver.waitFor(() -> true);
        assertTrue(ShadowToast.showedToast("End of playlist reached."));
        assertEquals(players, Playback.players.size());
        // At the end the session is not left in the playing state.
        assertNotEquals(PlaybackState.STATE_PLAYING, Playback.sessionState());
    }

    private static boolean playing(RemixDesc remix) {
        // True only while playback runs and the player's source is this remix's URI, built the
        // same way the app builds it.
        return Playback.playing() && shadowOf(player()).getSourceUri().toString().equals(MEDIA + "/" + remix.getLocalFileName());
    }

    private RemixDesc downloaded(long rkoId, String sid, String file, long published, String mediaId) {
        // Files are keyed by the numeric media id, and the same id string is passed to RemixDesc
        // as the local file name.
        store.files.put(Long.parseLong(mediaId), new File(store.folder, file));
        mediaAt(MEDIA + "/" + mediaId);
        return new RemixDesc(rkoId, 1, "http://remix.kwed.org/download.php/" + rkoId + "/" + file, "Remix " + rkoId,
                published, "Arranger", "Composer", "", 3, 3700, "/MUSICIANS/" + sid, "00:04:00", 100, 10, mediaId, false);
    }
}
