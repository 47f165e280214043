/*
 * Writes the screen height in density-independent pixels to the debug log; for example, 2400 px at
 * density 3.0 logs "800 dp".
 */
package dk.dallaza.rko.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import timber.log.Timber;

/**
 * Screen facts for the log.
 */
public class ScreenUtils {

    public static void logScreenHeightInDp(Activity activity) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Timber.d("Screen height: %.0f dp", metrics.heightPixels / metrics.density);
    }
}
