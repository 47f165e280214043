/*
 * Launches the main activity under Robolectric with the same screen qualifiers as the other tests,
 * and prints its laid-out rows, the bottom bar's online state and the page bar. It asserts
 * nothing. Children without trackTitleTextView are skipped, and getChildCount counts only the rows
 * currently laid out.
 */
package dk.dallaza.rko;

import static dk.dallaza.rko.AppDriver.text;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import dk.dallaza.rko.activity.RKOMainActivity;

/**
 * The start: runs the app in Robolectric against the stand-ins and prints its main screen.
 * mvn -B -q test -Dtest=Start
 */
@RunWith(RkoTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() {
        RKOMainActivity activity = AppDriver.launch();
        ListView list = AppDriver.list(activity);
        System.out.println("RKO main screen");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.trackTitleTextView) != null) {
                System.out.println("  " + text(row, R.id.trackTitleTextView) + " | " + text(row, R.id.arrangerTextView)
                        + " | " + text(row, R.id.dateTextView));
            }
        }
        System.out.println("Bottom bar: " + text(activity.findViewById(R.id.rootLayout), R.id.onlineStateText));
        View pageBar = list.findViewById(R.id.pageText);
        // findViewById gives null when the page bar is not among the laid-out children.
        System.out.println(pageBar == null ? "Page bar not on screen" : "Page bar: " + text(list, R.id.pageText));
    }
}
