/*
 * Draws a cover bitmap inside a rounded black frame, with a flipped reflection of its lower part
 * beneath it and a grey gradient laid over the reflection, all anchored to the bottom of the view.
 * setCoverImage stores the source bitmap and onMeasure turns the view width into padding and
 * bounds; generateBitmaps then builds the framed and reflection bitmaps from both. onDraw fades
 * the two bitmaps with the alpha from the current SlideAnimation, which calls postInvalidate on
 * every animation step. The cover and reflection stay hidden after each setCoverImage until
 * animateIn or animateOut is called, though the gradient is still drawn once bitmaps exist.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import dk.dallaza.rko.R;

import timber.log.Timber;

public class CoverImageView extends View
{
    /**
     * Share of the inner cover height, in percent, that is mirrored into the reflection.
     */
    public static final int REFLECTION_PERCENT = 30;

    private Context context;
    /**
     * The unscaled source is kept so that generateBitmaps can rebuild both derived bitmaps
     * whenever onMeasure sees a new size.
     */
    private Bitmap origCoverBitmap;
    private Bitmap framedCoverBitmap;

    /**
     * Besides holding the mirrored strip, a null value tells onDraw that nothing has been
     * generated yet, so it draws nothing.
     */
    private Bitmap reflectionBitmap;
    private int horizontalPaddingPercent;
    private Paint alphaPaint = new Paint(); // Used for fading the cover image and its reflection in/out
    private Paint gradientPaint = new Paint();
    private int borderThickness;

    private int borderCornerRadius;
    private int imageHorPadding;
    /**
     * Width available to the framed cover: the measured width minus imageHorPadding on both sides.
     */
    private int imageHorBounds;

    private SlideAnimation slideAnimation;
    /**
     * Set false by setCoverImage and true by either animation, so a new cover is not drawn until
     * an animation is started.
     */
    private boolean drawCoverImage;
    private int[] gradientColors;

    public CoverImageView(Context context)
    {
        super(context);
        init(context);
    }

    public CoverImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;

        horizontalPaddingPercent =
                getResources().getInteger(R.integer.cover_image_horizontal_padding_percent);
        borderThickness =
                getResources().getInteger(R.integer.cover_image_border_thickness);
        borderCornerRadius =
                getResources().getInteger(R.integer.cover_image_border_corner_radius);

        // Three ARGB stops for the overlay on the reflection; LinearGradient spaces them evenly
        // because no positions array is passed.
        gradientColors = new int[3];
        gradientColors[0] = 0x502B2B2B;
        gradientColors[1] = 0xC0707070;
        gradientColors[2] = 0xFF2B2B2B;
    }

    public void setCoverImage(final Bitmap coverImage)
    {
        this.origCoverBitmap = coverImage;
        // Hides the new image until animateIn or animateOut starts a fade.
        this.drawCoverImage = false;
        
        generateBitmaps();
        invalidate();
    }

    public synchronized void animateIn()
    {
        this.drawCoverImage = true;
        // Fades in from alpha 0 to 255 over 3000 ms; animateOut fades from 255 to 0 over 1000 ms.
        this.slideAnimation = new SlideAnimation(3000, 0, 255);
        this.startAnimation(slideAnimation);
    }

    public synchronized void animateOut()
    {
        this.drawCoverImage = true;
        this.slideAnimation = new SlideAnimation(1000, 255, 0);
        this.startAnimation(slideAnimation);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Alpha starts at 0, so before the animation has started the bitmaps are drawn fully
        // transparent.
        alphaPaint.setAlpha(0);

        synchronized (this)
        {
            if(reflectionBitmap == null)
                return;

            if(slideAnimation != null && slideAnimation.hasStarted())
                alphaPaint.setAlpha(slideAnimation.getOffset());
        }


        // First draw the reflection
        int reflectionTop = getMeasuredHeight() - reflectionBitmap.getHeight();

        // Skip this expensive draw if there is no coverImage drawn
        if (drawCoverImage)
            canvas.drawBitmap(reflectionBitmap, imageHorPadding + borderThickness, reflectionTop, alphaPaint);

        // The gradient begins above the reflection by 60% of its height; a 117 px reflection gives
        // (int) 70.2 = 70, so the gradient starts 70 px above it.
        float gradientTop = -1 * (int) (reflectionBitmap.getHeight() * 0.6f);

        Shader shader = new LinearGradient(0, reflectionTop + gradientTop, 0, reflectionTop + reflectionBitmap.getHeight(),
                                        gradientColors, null, Shader.TileMode.REPEAT);
        gradientPaint.setShader(shader);

        // draw the gradient covering the reflection bitmap
        canvas.drawRect(0, reflectionTop + gradientTop, getMeasuredWidth(), reflectionTop + reflectionBitmap.getHeight(), gradientPaint);

        // Draw the framedCoverBitmap (rectangular image with black border)
        if (drawCoverImage)
        {
            // The frame sits directly on top of the reflection, so the two together are anchored
            // to the bottom edge.
            int framedCoverTop = getMeasuredHeight() - reflectionBitmap.getHeight() - framedCoverBitmap.getHeight();
            canvas.drawBitmap(framedCoverBitmap, imageHorPadding, framedCoverTop, alphaPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The sizes are read before super.onMeasure so the code can tell whether this measure pass
        // changed them.
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Nothing to do if the size is unchanged
        if (measuredWidth == getMeasuredWidth() && measuredHeight == getMeasuredHeight())
            return;

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        // Get some info about the aspect 
        if (measuredWidth > 0 && measuredHeight > 0)
        {
            float aspectRatio = (float) measuredWidth / measuredHeight;
            Timber.d("Aspect ratio available: %s", aspectRatio);

            // A view wider than 3:2 switches to the padding percentage from the softkeys resource.
            if (aspectRatio > 1.50f)
                this.horizontalPaddingPercent =
                       getResources().getInteger(R.integer.cover_image_horizontal_padding_percent_softkeys);
        }

        // Set the coordinates to draw within
        imageHorPadding = (int) ((float) measuredWidth * ((float) horizontalPaddingPercent / 100));
        // Example: width 800 with 10% padding gives imageHorPadding 80 and imageHorBounds 800 -
        // 160 = 640.
        imageHorBounds = measuredWidth - imageHorPadding * 2;

        if (origCoverBitmap != null)
            generateBitmaps();
    }

    private void generateBitmaps()
    {
        // With imageHorBounds 640 and border 4, the inner cover is 632 px wide and (int)(640 *
        // 5/8) - 8 = 392 px high. The frame is 640 x 400, giving a 5:8 height-to-width shape.
        int innerWidth = imageHorBounds - borderThickness * 2;
        int innerHeight = (int) ((float) imageHorBounds * (5f / 8f)) - borderThickness * 2;

	    // Example: 392 * 0.3 = 117.6 truncates to a 117 px reflection.
	    int reflectionHeight = (int) ((float) innerHeight * (REFLECTION_PERCENT / 100f));

        Bitmap coverBitmap = 
                Bitmap.createScaledBitmap(
                origCoverBitmap, innerWidth, innerHeight, true);

        int framedBitmapHeight = (int) ((float)imageHorBounds * (5f/8f));

        framedCoverBitmap = Bitmap.createBitmap(imageHorBounds, framedBitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(framedCoverBitmap);
        Paint paint = new Paint();

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(borderThickness);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0,0,framedCoverBitmap.getWidth(),framedCoverBitmap.getHeight());
        // The black rounded rectangle fills the whole frame bitmap, and the cover drawn inset by
        // borderThickness leaves a black border showing on every side.
        canvas.drawRoundRect(rect, borderCornerRadius, borderCornerRadius, paint);

        canvas.drawBitmap(coverBitmap, borderThickness, borderThickness, null);

        Matrix matrix = new Matrix();
        // A vertical flip, so the bottom rows of the cover appear upside down as the reflection.
        matrix.preScale(1, -1);

        // Takes the last reflectionHeight rows of the scaled cover (rows 275 to 391 in the 392 px
        // example) and flips them.
        reflectionBitmap = Bitmap.createBitmap(coverBitmap, 0,
                innerHeight - reflectionHeight, innerWidth, reflectionHeight, matrix, false);

        // recycle the scaled filtered cover bitmap; at the same size it is the original itself
        if (coverBitmap != origCoverBitmap) coverBitmap.recycle();
    }

    /**
     * Animates only the alpha value that onDraw reads through getOffset, not the view's transform.
     * A decelerating cubic interpolator makes the fade slow down toward its end.
     */
    private class SlideAnimation extends Animation
    {
        private int offset;
        private float start;
        private float end;

        private SlideAnimation(int duration, float start, float end)
        {
            this.start = start;
            this.end = end;
            this.setDuration(duration);
            this.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.interpolator.decelerate_cubic));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);

            // Linear in the interpolated time: for 0 to 255 at interpolatedTime 0.5, 255 * 0.5 + 0
            // = 127.5, which the int cast makes 127. postInvalidate then makes onDraw pick up the
            // new alpha.
            offset = (int) (Math.round(end - start) * interpolatedTime + start);
            postInvalidate();
        }

        public int getOffset()
        {
            return offset;
        }
    }
}
