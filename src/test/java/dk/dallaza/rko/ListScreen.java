package dk.dallaza.rko;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.db.RKOQueryHelper;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.model.RemixDesc;

/** What the list-screen tests share: a fresh process, seeded downloads and the screen's parts. */
final class ListScreen {

    private ListScreen() {
    }

    /** Lets the next test's application create its own preferences. */
    static void endProcess() throws ReflectiveOperationException {
        set(RKOPreferences.class, null, "instance", null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Stores a remix of the stand-in's list as downloaded, through the app's own provider. */
    static RemixDesc seedDownload(long rkoId, String title, String arranger, long date) {
        // The download URL and the local file name are both built from rkoId, so each seeded id
        // gets distinct ones.
        RemixDesc remix = new RemixDesc(rkoId, 1, "http://remix.kwed.org/download.php/" + rkoId + "/x.mp3", title,
                date, arranger, "Rob Hubbard", "site", 3, 4000, "/MUSICIANS/H/Hubbard_Rob/X.sid", "00:04:00", 1, 1,
                rkoId + ".mp3", false);
        // Goes through RKOQueryHelper so the row is written as the app itself writes downloads.
        new RKOQueryHelper(app()).insertRemix(remix);
        return remix;
    }

    /** Starts RKOMainActivity as AppDriver does, without starting the stand-in. */
    static RKOMainActivity launchWithoutServer() {
        // The activity's load goes through the manifest's providers, so they are registered before
        // it starts.
        AppDriver.startManifestProviders();
        AppDriver.controller = Robolectric.buildActivity(RKOMainActivity.class).setup();
        AppDriver.awaitListLoad();
        return AppDriver.controller.get();
    }

    static RemixListAdapter adapter(RKOMainActivity activity) {
        return activity.getRemixListAdapter();
    }

    static String pageText(RKOMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.pageText)).getText().toString();
    }

    static String bottomText(RKOMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.onlineStateText)).getText().toString();
    }

    static String firstTitle(RKOMainActivity activity) {
        return adapter(activity).getItem(0).getTrackTitle();
    }

    /** Clicks a view and waits out the app's own delays (350 ms for page and menu taps). */
    static void tap(View view) {
        view.performClick();
        // 400 ms outlasts the app's 350 ms delay, so the result is visible on return.
        idle(400);
    }

    static void idle(long ms) {
        // Runs every main-looper task due within ms of paused clock time, delayed ones included.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Opens the bottom bar's popup menu and returns its rows. */
    static RecyclerView openPopupMenu(RKOMainActivity activity) {
        activity.findViewById(R.id.popupMenuButton).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.optionsRecyclerView);
        // Lets the adapter post its rows before measuring.
        idle(50);
        // A popup's contents are not laid out here. Measuring and laying out creates the row
        // children. 1000 × 3000 at most leaves room for all eight.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, rows.getMeasuredWidth(), rows.getMeasuredHeight());
        return rows;
    }

    /** Taps the popup menu row with this label. */
    static void choose(RKOMainActivity activity, String label) {
        RecyclerView rows = openPopupMenu(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.optionTextView)).getText().toString())) {
                tap(row);
                return;
            }
        }
        // A missing label fails the test here rather than tapping nothing.
        throw new AssertionError("no menu row " + label);
    }

    /** Runs a search for this query from the popup menu's Search dialog. */
    static void search(RKOMainActivity activity, String query) {
        choose(activity, "Search");
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.searchField)).setText(query);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an android.app.AlertDialog, for example an androidx
        // one.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** Taps a dialog button (DialogInterface.BUTTON_*) of an android or androidx AlertDialog. */
    static void press(Dialog dialog, int which) {
        // androidx's AlertDialog is not a subclass of android.app.AlertDialog, so each needs its
        // own cast.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(50);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The list row that shows this remix, after the list has laid out its latest data. */
    static View row(RKOMainActivity activity, RemixDesc remix) {
        ListView list = AppDriver.list(activity);
        // The list lays out new data later, so wait for rows before searching them.
        AppDriver.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View play = list.getChildAt(i).findViewById(R.id.playImageView);
            // The page bar has no play button and is skipped. Rows are matched by the tagged
            // remix's id, because child index and adapter position differ once the list scrolls.
            if (play != null && ((RemixDesc) play.getTag()).getRkoId() == remix.getRkoId()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + remix.getTrackTitle());
    }

    /** The first view in this tree that matches. */
    static View find(View view, Predicate<View> match) {
        // Depth-first: a view is tested before its children, and the first match wins.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
