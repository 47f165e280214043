/*
 * Robolectric tests of moving around the remix list: page buttons and the Compose page-select
 * dialog, Back stepping back a page, out of a search or out of downloads, searching, ordering,
 * switching between the online list and downloads, refresh, and reacting when the network goes and
 * comes back. Setup and teardown match the menu tests. The private helpers open the popup menu or
 * send key events and then idle the main looper, so the app's delayed UI work is done before each
 * assertion.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dallaza.rko.activity.RKOMainActivity;
import stubs.StubServer;

/** J2, J12-J16: paging, search, order, switching lists, refresh and the connectivity watch. */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListNavigationTest {

    /**
     * An empty rule launches no activity; it only lets the test find and click Compose nodes in
     * the content that the launched activity creates, which the page-select dialog needs.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule(kotlin.coroutines.EmptyCoroutineContext.INSTANCE);

    private RKOMainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        Device.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        endProcess();
    }

    @Test
    public void pageButtonsStepThroughPages() {
        activity = AppDriver.launch();
        assertEquals("Page 1 of 2", pageText(activity));
        assertFalse(activity.findViewById(R.id.previousPageButton).isEnabled());
        // On page 1 the first-page button stays visible but is drawn at image alpha 0x46 instead
        // of full opacity.
        assertEquals(0x46, ((ImageView) activity.findViewById(R.id.firstPageButton)).getImageAlpha());

        tap(activity.findViewById(R.id.nextPageButton));
        assertEquals("Page 2 of 2", pageText(activity));
        // Page 2 holds 12 rows, so with 62 remixes in all, page 1 holds 62 - 12 = 50.
        assertEquals(12, adapter(activity).getCount());
        assertEquals("Commando (Trance Mix)", adapter(activity).getItem(11).getTrackTitle());
        assertFalse(activity.findViewById(R.id.lastPageButton).isEnabled());

        tap(activity.findViewById(R.id.previousPageButton));
        assertEquals("Page 1 of 2", pageText(activity));
        tap(activity.findViewById(R.id.lastPageButton));
        assertEquals("Page 2 of 2", pageText(activity));
        tap(activity.findViewById(R.id.firstPageButton));
        assertEquals("Page 1 of 2", pageText(activity));
        assertEquals("Monty on the Run (Metal Mix)", firstTitle(activity));
    }

    @Test
    public void pageSelectDialogJumpsToPage() {
        activity = AppDriver.launch();
        activity.findViewById(R.id.pageText).performClick();

        // The three false arguments are substring, ignoreCase and useUnmergedTree, which Java must
        // pass because it cannot use Kotlin's default parameters.
        ActionsKt.performClick(FindersKt.onNodeWithContentDescription(compose, "Next page", false, false, false));
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Go", false, false, false));
        // 400 ms covers the app's 350 ms delay for page changes.
        idle(400);

        assertEquals("Page 2 of 2", pageText(activity));
        assertEquals("Jumped to page 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsBackAPage() {
        activity = AppDriver.launch();
        tap(activity.findViewById(R.id.nextPageButton));

        // Back from page 2 steps back one page and does not leave the screen.
        back();

        assertEquals("Page 1 of 2", pageText(activity));
        assertEquals("Monty on the Run (Metal Mix)", firstTitle(activity));
    }

    @Test
    public void searchFiltersOnArrangerComposerAndTitleAndBackClearsIt() {
        activity = AppDriver.launch();

        // The lists hold rkoIds in adapter order, so they pin both which remixes match and in what
        // order they appear on the first page.
        assertEquals(List.of(206L, 174L, 125L, 107L, 106L), search("jonna vektor"));
        assertEquals("Search result: 5 remixes", bottomText(activity));
        assertEquals(List.of(207L, 203L, 112L, 106L), search("metal"));
        assertEquals(List.of(203L, 200L, 194L, 172L, 141L, 124L, 113L), search("Ben Daglish"));

        // Back clears the search; the total returns to all 62 remixes and the bottom text returns
        // to the online count.
        back();
        assertEquals(62, adapter(activity).getTotalCount());
        assertEquals("Online: 62 remixes", bottomText(activity));
    }

    @Test
    public void searchWithoutHitsSaysSo() {
        activity = AppDriver.launch();
        search("Galway Metal");
        assertEquals("No search results for 'Galway Metal'", message(latestAlert()));
        // A search with no hits leaves the full list in place instead of showing an empty one.
        assertEquals(62, adapter(activity).getTotalCount());
    }

    @Test
    public void orderByResortsAndPageBarShowsFirstPage() {
        activity = AppDriver.launch();
        // Starting on page 2 makes it visible that choosing an order goes back to page 1.
        tap(activity.findViewById(R.id.nextPageButton));

        orderBy(2);
        assertEquals("Page 1 of 2", pageText(activity));
        assertEquals("Commando (Ambient Mix)", firstTitle(activity));
        // Choices are item positions in the order dialog: 1 sorts by ranking, 3 shuffles, so only
        // the total and the toast can be checked, and 0 restores the launch order.
        orderBy(1);
        assertEquals(1, adapter(activity).getItem(0).getRanking());
        assertEquals(2, adapter(activity).getItem(1).getRanking());
        orderBy(3);
        assertEquals(62, adapter(activity).getTotalCount());
        assertEquals("Order by Shuffle", ShadowToast.getTextOfLatestToast());
        orderBy(0);
        assertEquals("Monty on the Run (Metal Mix)", firstTitle(activity));
    }

    @Test
    public void switchesBetweenOnlineListAndDownloads() {
        // One download is seeded before launch so the downloads list holds exactly one remix.
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);
        activity = AppDriver.launch();

        choose(activity, "Downloads");
        assertTrue(activity.isShowingOfflineContent());
        assertEquals("Downloaded: 1 remixes", bottomText(activity));
        assertEquals("Showing downloaded remixes", ShadowToast.getTextOfLatestToast());

        choose(activity, "Home");
        assertFalse(activity.isShowingOfflineContent());
        assertEquals("Showing online remixes", ShadowToast.getTextOfLatestToast());

        // Back from the downloads list returns to the online list.
        choose(activity, "Downloads");
        back();
        assertFalse(activity.isShowingOfflineContent());
    }

    @Test
    public void refreshReloadsOnlineList() {
        activity = AppDriver.launch();
        // Page 2 first, so that refresh going back to page 1 can be seen.
        tap(activity.findViewById(R.id.nextPageButton));

        choose(activity, "Refresh (online)");
        AppDriver.awaitListLoad();

        assertEquals("Page 1 of 2", pageText(activity));
        assertEquals("Online: 62 remixes", bottomText(activity));
    }

    @Test
    public void lostNetworkSwitchesToDownloads() {
        seedDownload(103, "Commando (Trance Mix)", "Nordic Fuzz Unit", 20190201);
        activity = AppDriver.launch();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is kept so the network can be restored later in this test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The loss dialog is not shown at once; ten seconds of idling lets the app's loss check
        // run before the dialog is read.
        idle(10_000);
        AlertDialog lost = latestAlert();
        assertEquals("Network connection lost!", title(lost));
        // Accepting the dialog switches the screen to downloads.
        press(lost, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isShowingOfflineContent());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
        assertEquals("Network available", title(latestAlert()));
    }

    @Test
    public void quittingWithinTheLossCheckShowsNoDialog() {
        activity = AppDriver.launch();
        idle(1000); // the first-run tip
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
        // The dialog shown 50 ms after the broadcast, before the loss check ends; whatever appears
        // later would replace it as the latest.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Destroying the activity inside the check window must keep the check from showing its
        // dialog afterwards.
        AppDriver.controller.pause().stop().destroy();
        idle(10_000);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backWhileTheListsLoadQuits() {
        activity = AppDriver.launch(false);
        back();
        // Back during loading finishes the activity instead of stepping back a page or a list.
        assertTrue(activity.isFinishing());
    }

    /** Searches through the popup menu's search dialog; returns the rkoIds on the first page. */
    private List<Long> search(String query) {
        // Qualified because this class's own search method hides the statically imported
        // ListScreen.search of the same name.
        ListScreen.search(activity, query);
        RemixListAdapter adapter = adapter(activity);
        // getCount is the current page's size, while getTotalCount covers the whole list, so only
        // first-page ids come back.
        return java.util.stream.IntStream.range(0, adapter.getCount())
                .mapToObj(i -> adapter.getItem(i).getRkoId()).collect(Collectors.toList());
    }

    private void orderBy(int choice) {
        choose(activity, "Order by");
        // The order dialog is the latest alert once the popup menu row has been tapped.
        shadowOf(latestAlert()).clickOnItem(choice);
        idle(50);
    }

    private void back() {
        // A full press, down then up, as a hardware key sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 400 ms covers the app's 350 ms delayed reaction.
        idle(400);
    }
}
