/*
 * A base View that calls the subclass's init() from every constructor and, while animating,
 * invalidates itself on a fixed delay by reposting one Runnable on a Handler. Because init() runs
 * inside the super constructor, subclass field initializers have not run yet, and any initializer
 * would later overwrite what init() set.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public abstract class AnimatedView extends View {

    /**
     * Integer division gives a 16 ms delay, about 62 redraws per second.
     */
    private static final int ANIMATION_DELAY = 1000 / 60;
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the view.
     */
    private final Handler handler = new Handler();
    private boolean isRunning;

    protected abstract void init();

    public AnimatedView(Context context) {
        super(context);
        init();
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void startAnimating() {
        isRunning = true;

        final Runnable redrawRunnable = new Runnable() {
            @Override
            public void run() {
                AnimatedView.this.invalidate();
                // After stopAnimating clears the flag, a run already in progress does not repost,
                // so the loop ends.
                if (isRunning) {
                    handler.postDelayed(this, ANIMATION_DELAY);
                }
            }
        };
        // Clearing pending posts first keeps repeated start calls from running two redraw loops at
        // once.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(redrawRunnable, ANIMATION_DELAY);
    }

    public void stopAnimating() {
        isRunning = false;
        handler.removeCallbacksAndMessages(null);
    }
}
