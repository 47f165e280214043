/*
 * Robolectric tests of the list screen's menus: which rows the bottom bar's popup menu dims, Quit
 * with and without a playing track, the long-press context menu on a remix row with its search,
 * YouTube and share items, and the about dialog behind the logo. Every test launches
 * RKOMainActivity through AppDriver after setUp's resets. tearDown clears the preferences
 * singleton so the next test starts afresh. The ListScreen helpers drive the screen and advance
 * the main looper after each tap, so the app's delayed work has run before anything is asserted.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import dk.dallaza.rko.activity.RKOMainActivity;
import stubs.StubServer;

/** J11, J17-J19: the popup options menu, Quit, the row context menu, the about dialog. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListMenusTest {

    /**
     * Assigned by each test from AppDriver.launch; the private helpers below read it, so they only
     * work once a test has set it.
     */
    private RKOMainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        Device.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // ListScreen.endProcess nulls RKOPreferences.instance by reflection, so the next test's
        // application builds its own preferences instead of inheriting this one's.
        endProcess();
    }

    @Test
    public void popupMenuHasEightRowsWithUnavailableOnesDimmed() {
        activity = AppDriver.launch();
        // openPopupMenu measures and lays out the RecyclerView by hand, which is what makes
        // getChildCount return the rows here.
        RecyclerView rows = openPopupMenu(activity);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.optionTextView)).getText().toString());
        }
        assertEquals(List.of("Now Playing", "Downloads", "Home", "Order by", "Search", "Refresh (online)", "Settings", "Quit"), labels);
        // assertDimmed checks alpha and enabled state together, so a row that only looks dimmed
        // but still takes taps fails.
        assertDimmed(rows.getChildAt(0), true);
        assertDimmed(rows.getChildAt(1), true);
        assertDimmed(rows.getChildAt(5), false);

        // With no active network, reopening the menu shows that Refresh is dimmed by the state at
        // the time the menu opens, not at launch; the old popup is dismissed first so the new one
        // is the latest.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertDimmed(openPopupMenu(activity).getChildAt(5), true);
    }

    @Test
    public void quitWithoutTrackFinishes() {
        activity = AppDriver.launch();
        choose(activity, "Quit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitWithTrackAsksWhetherToKeepPlaying() {
        activity = AppDriver.launch();
        // A track must be playing, otherwise Quit finishes at once as in the test above.
        stream(0);

        choose(activity, "Quit");
        AlertDialog ask = latestAlert();
        assertEquals("Keep the music playing in the background?", message(ask));
        // Keeping the music playing sends the user to the home screen with a CATEGORY_HOME intent
        // and leaves the activity alive; the negative button instead finishes it.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        choose(activity, "Quit");
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contextMenuSearchesArrangerComposerAndTitle() {
        activity = AppDriver.launch();

        // No search is cleared in between, so each contextSearch runs on the list the previous
        // search left, and row 0 is that result's first row; the totals 8, 26 and 10 tell the
        // three filters apart.
        assertEquals("Nordic Fuzz Unit", contextSearch(0));
        assertEquals(8, adapter(activity).getTotalCount());
        assertEquals("Rob Hubbard", contextSearch(1));
        assertEquals(26, adapter(activity).getTotalCount());
        assertEquals("Monty on the Run", contextSearch(2));
        assertEquals(10, adapter(activity).getTotalCount());
    }

    @Test
    public void contextMenuSearchesYouTube() {
        activity = AppDriver.launch();
        contextMenu(0).clickOnItem(3);
        idle(50);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("com.google.android.youtube", intent.getPackage());
        // The query is "C64 " plus the tune's name, without the mix suffix that row 0's title
        // carries.
        assertEquals("C64 Monty on the Run", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void contextMenuYouTubeWithoutTheAppSaysSo() {
        activity = AppDriver.launch();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, which drives the app's fallback toast.
        shadowOf(app()).checkActivities(true);
        contextMenu(0).clickOnItem(3);
        idle(50);

        assertEquals("Unable to start YouTube app!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesDownloadLink() {
        activity = AppDriver.launch();
        contextMenu(0).clickOnItem(4);
        idle(50);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes out as a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT; this
        // typed getParcelableExtra overload needs API 33 or later.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Share Monty on the Run (Metal Mix) by Nordic Fuzz Unit", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://remix.kwed.org/download.php/207/Nordic_Fuzz_Unit_Monty_on_the_Run_Metal.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressOnThePageBarOpensNoContextMenu() {
        activity = AppDriver.launch();
        tap(activity.findViewById(R.id.lastPageButton));
        ListView list = AppDriver.list(activity);
        // On the last page the page bar is the list's final child; selecting near the end scrolls
        // it onto the screen.
        list.setSelection(list.getCount() - 2);
        idle(1000); // the first-run tip
        View bar = list.getChildAt(list.getChildCount() - 1);
        // Confirms the last visible child really is the page bar and not a remix row before
        // pressing it.
        assertNotNull(bar.findViewById(R.id.pageText));
        int shown = ShadowDialog.getShownDialogs().size();

        // Only ACTION_DOWN is sent, so the press is held; idling past the long-press timeout would
        // open a context menu if the bar allowed one.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, bar.getTop() + 2, 0));
        idle(1000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void logoTapShowsAboutDialog() {
        activity = AppDriver.launch();
        activity.findViewById(R.id.rkoLogo).performClick();

        AlertDialog about = latestAlert();
        assertTrue(about.isShowing());
        View first = find(about.getWindow().getDecorView(),
                v -> v instanceof TextView && "Remixes of Commodore 64 music from remix.kwed.org".equals(((TextView) v).getText().toString()));
        // A non-null animation shows that the dialog's first line was given an animation when it
        // appeared.
        assertNotNull(first.getAnimation());
    }

    private void assertDimmed(View row, boolean dimmed) {
        // Dimmed rows are at alpha 0.35 and disabled, undimmed rows at alpha 1 and enabled; 0.001
        // absorbs float rounding.
        assertEquals(dimmed ? 0.35f : 1f, row.getAlpha(), 0.001f);
        assertEquals(!dimmed, row.isEnabled());
    }

    /** Grants the play permissions, gives the device the stream, and taps the row's play button. */
    private void stream(int position) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        String url = StubServer.baseUrl() + "/rko/mp3/" + adapter(activity).getItem(position).getRemoteFileName();
        // ShadowMediaPlayer needs media info registered for the exact URL the player will open,
        // here a 60 000 ms track under /rko/mp3/ on the StubServer base URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, -1));
        row(activity, adapter(activity).getItem(position)).findViewById(R.id.playImageView).performClick();
        idle(100);
        // Fails early if the tap did not start playback, instead of letting a later Quit assertion
        // fail for an unclear reason.
        assertNotNull(activity.getPlayer().getCurrentTrack());
    }

    /** Long-presses a row and returns its context menu. */
    private org.robolectric.shadows.ShadowAlertDialog contextMenu(int position) {
        // performLongClick returns true only when a listener handled the long press.
        assertTrue(row(activity, adapter(activity).getItem(position)).performLongClick());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** Picks a search item of row 0's context menu, runs the prefilled search and returns its query. */
    private String contextSearch(int item) {
        contextMenu(0).clickOnItem(item);
        idle(50);
        AlertDialog search = latestAlert();
        // The query is read before pressing Search, because pressing runs the search and dismisses
        // the dialog.
        String query = ((EditText) search.findViewById(R.id.searchField)).getText().toString();
        press(search, AlertDialog.BUTTON_POSITIVE);
        return query;
    }
}
