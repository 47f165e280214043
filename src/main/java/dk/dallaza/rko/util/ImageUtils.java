package dk.dallaza.rko.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Static bitmap helpers.
 */
public class ImageUtils {

    /**
     * Centres src on a transparent square canvas as large as its longest side, so it is never
     * distorted when shown in a square.
     */
    public static Bitmap createSquaredBitmap(Bitmap src) {
        // A 300x200 source gives a 300x300 canvas with the source drawn at (0, 50).
        final int size = Math.max(src.getWidth(), src.getHeight());
        final Bitmap squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(squared);
        // ARGB_8888 keeps the alpha channel, so the padding around src stays transparent instead
        // of turning black.
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, null);
        return squared;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, rounded
     * to 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Draws the (vector) drawable id into a bitmap of the given size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, @DrawableRes int id, int widthPx, int heightPx) {
        final Drawable drawable = ContextCompat.getDrawable(context, id);
        final Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to exactly widthPx by heightPx, so its aspect ratio is not
        // kept when it differs.
        drawable.setBounds(0, 0, widthPx, heightPx);
        drawable.draw(canvas);
        return bitmap;
    }
}
