/*
 * Starts staggered slide-in animations on the TextViews that are direct children of a ViewGroup.
 * Each one waits 1100 ms longer than the one before it, and the entry direction alternates between
 * left and right.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import dk.dallaza.rko.R;

import java.util.ArrayList;
import java.util.List;

public class TextViewAnimator
{
    private final static int PRE_DELAY = 500;

    public static void revealTextViews(Context context, ViewGroup viewGroup)
    {
        List<TextView> views = getAllTextViews(viewGroup);

        for(int i = 0; i < views.size(); i++)
        {
            TextView textView = views.get(i);
            // Delays are 500, 1600, 2700 ms for the first three TextViews; even positions slide in
            // from the left and odd positions from the right. The index counts TextViews only, so
            // other children do not shift the timing.
            applySlideInAnim(context, textView, PRE_DELAY + i * 1100,
                         i % 2 == 0 ? R.anim.textview_appear_in_left : R.anim.textview_appear_in_right);
        }
    }

    private static void applySlideInAnim(Context context, View view, int offset, int animRes)
    {
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setStartOffset(offset);

        view.startAnimation(animation);
    }

    /**
     * Only the first level of children is searched, so TextViews nested inside child groups are
     * not animated.
     */
    private static List<TextView> getAllTextViews(ViewGroup viewGroup)
    {
        List<TextView> textViews = new ArrayList<>();

        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View v = viewGroup.getChildAt(i);
            if (v instanceof TextView)
                textViews.add((TextView) v);
        }

        return textViews;
    }

}
