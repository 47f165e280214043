/*
 * Sends every touch event to a GestureDetector and turns flings into one of four swipe hooks.
 * Subclasses override those hooks, which are empty by default. A fling counts only along its
 * dominant axis, and only when both its distance and its speed on that axis pass a threshold. The
 * constructor flag sets what onDown returns, which decides whether the rest of the gesture is
 * treated as consumed.
 */
package dk.dallaza.rko.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final boolean consumeOnDown;

    public OnSwipeTouchListener(boolean consumeOnDown) {
        gestureDetector = new GestureDetector(new GestureListener());
        this.consumeOnDown = consumeOnDown;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's verdict becomes onTouch's return value, so whether the view keeps
        // receiving the gesture depends on onDown and onFling.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in the event's pixel coordinates; speed is in pixels per second as reported
         * by the detector.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // If this is false, the down event is not consumed, and under Android's touch dispatch
            // the view may not receive the moves that make up a fling.
            return consumeOnDown;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis. Example: diffX = 150 and diffY = -40 is
                // horizontal; 150 > 100, so with velocityX above 100 this calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
            } catch (Exception exception) {
                // Any failure while classifying is printed and the fling goes unreported.
                exception.printStackTrace();
            }
            // result is never set to true, so onFling always returns false.
            return result;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
