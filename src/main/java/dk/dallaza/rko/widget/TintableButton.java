/*
 * Tints an ImageView with a colour filter while a touch is held down and clears the filter when
 * the touch ends or is cancelled. Every event is still passed to ImageView, so normal click
 * handling keeps working.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Helper class for adding a tintable button.
 */
public class TintableButton extends ImageView
{
    public static final int DEFAULT_TINT_COLOR = 0x550044AA;
    /**
     * Tracks whether the tint is applied, so repeated down or up events do not set the filter
     * again.
     */
    private boolean mIsSelected;
    private int tintColor = DEFAULT_TINT_COLOR;

    public TintableButton(final Context context)
    {
        super(context);
        init();
    }

    public TintableButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TintableButton(
            final Context context,
            final AttributeSet attrs,
            final int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        mIsSelected = false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsSelected)
        {
            this.setColorFilter(this.tintColor);
            mIsSelected = true;
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mIsSelected)
        {
            // A zero colour value clears the visible tint on release or cancel.
            this.setColorFilter(0);
            mIsSelected = false;
        }

        // Pass the events on for the normal button action
        return (super.onTouchEvent(event));
    }

    public int getTintColor()
    {
        return tintColor;
    }

    public void setTintColor(int tintColor)
    {
        // A changed colour is applied from the next ACTION_DOWN onward; a tint already showing is
        // not updated.
        this.tintColor = tintColor;
    }
}
