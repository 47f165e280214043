package dk.dallaza.rko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dk.dallaza.rko.activity.RKOMainActivity;
import stubs.StubServer;

/**
 * Starts the app as Android would, against the stand-ins in stubs/, and waits for it the way a
 * user would: by letting the main looper run.
 */
public final class AppDriver {

    /**
     * Static and replaced by each launch, so it refers to the most recently launched activity.
     */
    public static ActivityController<RKOMainActivity> controller;

    private AppDriver() {
    }

    /**
     * Starts the stand-ins and RKOMainActivity, and waits until the remix lists have loaded.
     */
    public static RKOMainActivity launch() {
        return launch(true);
    }

    /** As launch(), but with awaitLoad false it returns while the remix lists still load. */
    public static RKOMainActivity launch(boolean awaitLoad) {
        // The servers start before setup so that the activity's first requests made during create
        // find them running.
        StubServer.start();
        startManifestProviders();
        // setup() drives the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(RKOMainActivity.class).setup();
        RKOMainActivity activity = controller.get();
        if (awaitLoad) {
            awaitListLoad();
        }
        return activity;
    }

    /**
     * A device creates the manifest's content providers before Application.onCreate; Robolectric
     * only on first use of their authority, so the host's part is done here: androidx.startup's
     * provider (which starts WorkManager) and Picasso's.
     */
    public static void startManifestProviders() {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        for (String authority : new String[]{"dk.dallaza.rko.androidx-startup", "dk.dallaza.rko.com.squareup.picasso"}) {
            // acquireContentProviderClient returns null for an unknown authority, so a renamed
            // provider fails here. Closing the client does not undo the provider's creation.
            resolver.acquireContentProviderClient(authority).close();
        }
    }

    /** Waits until the newest "Downloading remix database" progress dialog has closed. */
    public static void awaitListLoad() {
        Dialog progress = null;
        // Shown dialogs are listed oldest first, so the last ProgressDialog found is the newest.
        // If none was shown, loading is null and the wait ends after one looper pass.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = dialog;
            }
        }
        final Dialog loading = progress;
        waitFor(() -> loading == null || !loading.isShowing());
    }

    /** Runs the main looper (and its clock) until condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time. Each round advances the looper's clock by 10 ms and then
        // sleeps 10 ms, so background threads can make progress between checks.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static ListView list(RKOMainActivity activity) {
        return activity.findViewById(R.id.trackListView);
    }
}
