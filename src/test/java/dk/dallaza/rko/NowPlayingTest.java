/*
 * Robolectric tests of the Now Playing view: opening it from the spectrum analyzer, a swipe on the
 * list, a touch on the shortcut, and the popup menu, then closing it by its back button, a swipe
 * or the Back key. The ViewFlipper listFlipper shows the list as child 0 and Now Playing as child
 * 1. Playback.setUp runs before each launch, and play picks an on-screen remix by whether its SID
 * name has a cover among the app's assets. The cover bitmap is read by reflection from the cover
 * view's private origCoverBitmap field and polled with waitFor, since it loads asynchronously.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.AppDriver.text;
import static dk.dallaza.rko.Playback.mediaAt;
import static dk.dallaza.rko.Playback.streamUrl;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.model.RemixDesc;

/** J6 Now Playing with the J7 cover: each way in and out, the row and the cover it shows. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {Playback.SessionRecorder.class, Playback.VisualizerDevice.class})
public class NowPlayingTest {

    private RKOMainActivity activity;

    @Before
    public void launch() throws Exception {
        Playback.setUp();
        activity = AppDriver.launch();
    }

    @Test
    public void opensFromTheAnalyzerWithTheAssetCoverAndClosesFromItsBackButton() throws Exception {
        RemixDesc remix = play(true);
        activity.findViewById(R.id.spectrumAnalyzer).performClick();
        // A remix with an asset cover shows it at 96 x 96.
        assertShowing(remix, 96, 96);

        activity.findViewById(R.id.backButton).performClick();
        assertEquals(0, flipper().getDisplayedChild());

        View shortcut = activity.findViewById(R.id.nowPlayingShortCutButton);
        float x = shortcut.getLeft() + shortcut.getWidth() / 2f;
        // fromX equals toX, so this is a touch without movement at the shortcut's centre (left
        // plus half the width); it is sent to the parent so the touch goes through the parent's
        // dispatch.
        swipe((View) shortcut.getParent(), shortcut.getTop() + shortcut.getHeight() / 2f, x, x);
        assertShowing(remix, 96, 96);
    }

    @Test
    public void loadsTheNextTrackCoverWhenPlaybackStopsBeforeIt() throws Exception {
        RemixDesc first = play(true);
        activity.findViewById(R.id.spectrumAnalyzer).performClick();
        assertShowing(first, 96, 96);
        View coverView = activity.findViewById(R.id.coverImageView);
        Field field = coverView.getClass().getDeclaredField("origCoverBitmap");
        field.setAccessible(true);
        Bitmap shown = cover(field, coverView);
        // Takes whichever of the first two rows is not the playing remix: row 1 if row 0 holds it,
        // otherwise row 0. The == compares references, because both remixes come from the same
        // views' tags.
        RemixDesc next = Playback.remixInRow(activity, Playback.remixInRow(activity, 0) == first ? 1 : 0);
        mediaAt(streamUrl(next));
        ListScreen.row(activity, next).findViewById(R.id.playImageView).performClick();
        // Stopping the session right after the tap means playback stops before the next track has
        // started.
        Playback.session().onStop();
        // Passes as soon as the field holds a different Bitmap object, that is, once the next
        // track's cover has replaced the shown one.
        AppDriver.waitFor(() -> cover(field, coverView) != shown);
    }

    @Test
    public void opensBySwipingLeftWithTheDefaultCoverAndClosesBySwipingRight() throws Exception {
        RemixDesc remix = play(false);
        ListView list = AppDriver.list(activity);
        // A leftward fling from x 380 to 60 across the first row's middle opens Now Playing; a
        // remix without an asset cover gets the default 128 x 80 cover.
        swipe(list, list.getChildAt(0).getHeight() / 2f, 380, 60);
        assertShowing(remix, 128, 80);

        View cover = activity.findViewById(R.id.coverImageView);
        // The reverse fling, 60 to 380, across the cover's middle closes it.
        swipe(activity.findViewById(R.id.nowPlayingView), cover.getTop() + cover.getHeight() / 2f, 60, 380);
        assertEquals(0, flipper().getDisplayedChild());
    }

    @Test
    public void opensFromThePopupMenuAndClosesOnBack() throws Exception {
        RemixDesc remix = play(true);
        ListScreen.choose(activity, "Now Playing");
        assertShowing(remix, 96, 96);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back returns straight to the list; no idle is needed before checking.
        assertEquals(0, flipper().getDisplayedChild());
    }

    /** Streams the first listed remix that has (or has not) a cover among the app's assets. */
    private RemixDesc play(boolean withCover) {
        ListView list = AppDriver.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View play = list.getChildAt(i).findViewById(R.id.playImageView);
            RemixDesc remix = play == null ? null : (RemixDesc) play.getTag();
            // String.matches must match the whole name, so only these five names count as having a
            // cover; rows without a play button, such as the page bar, are skipped.
            if (remix != null && withCover == remix.getSidSimpleName().matches("Commando|Out_Run|Flimbo's_Quest|Delta|Sanxion")) {
                mediaAt(streamUrl(remix));
                Playback.play(activity, remix);
                return remix;
            }
        }
        throw new AssertionError("no such remix on screen");
    }

    /** Now Playing shows the remix's row and, once loaded, a cover of this size. */
    private void assertShowing(RemixDesc remix, int width, int height) throws Exception {
        AppDriver.waitFor(() -> flipper().getDisplayedChild() == 1);
        assertEquals(remix.getTrackTitle(), text(activity.findViewById(R.id.nowPlayingListItem), R.id.trackTitleTextView));
        View coverView = activity.findViewById(R.id.coverImageView);
        Field field = coverView.getClass().getDeclaredField("origCoverBitmap");
        field.setAccessible(true);
        // The cover loads asynchronously, so the test waits for a non-null bitmap before checking
        // its size.
        AppDriver.waitFor(() -> cover(field, coverView) != null);
        assertEquals(width, cover(field, coverView).getWidth());
        assertEquals(height, cover(field, coverView).getHeight());
    }

    private static Bitmap cover(Field field, View coverView) {
        try {
            return (Bitmap) field.get(coverView);
        } catch (IllegalAccessException e) {
            // Turns the checked exception into an AssertionError so cover can be called inside the
            // lambdas passed to waitFor.
            throw new AssertionError(e);
        }
    }

    private ViewFlipper flipper() {
        return activity.findViewById(R.id.listFlipper);
    }

    /** A quick horizontal fling across view at height y. */
    private static void swipe(View view, float y, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Four moves at 1/5 to 4/5 of the distance, 10 ms apart, then the up at 50 ms; for 380 to
        // 60 that is x = 316, 252, 188, 124, then 60.
        for (int step = 1; step <= 4; step++) {
            float x = fromX + (toX - fromX) * step / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
