/*
 * A one-line ticker that scrolls HTML comments with rating icons from right to left.
 * setHtmlContent parses the HTML into alternating image and text parts. measureParts lays them out
 * at consecutive x positions, and resetScrollX places the row at the right edge. start() shows the
 * view and begins the redraw loop only if there are parts. Each onDraw moves the row left by
 * scrollSpeed, draws only the parts on screen, then paints opaque-to-transparent gradients over
 * both edges. The row restarts once it has scrolled fully out of view.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import dk.dallaza.rko.R;
import dk.dallaza.rko.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class CommentsScroller extends AnimatedView {

    /**
     * Parts are kept in left-to-right order; measureParts fills in startX and width.
     */
    private final List<Part> parts = new ArrayList<>();
    /**
     * Matches a single digit followed by a dot, so "icon3.png" yields 3.
     */
    private final Pattern ratingImageNumberPattern = Pattern.compile("\\d(?=\\.)");

    /**
     * Set in onMeasure to centre text and icons vertically.
     */
    private int textYOffset;

    private int iconYOffset;
    private GradientDrawable leftGradientDrawable;
    private GradientDrawable rightGradientDrawable;
    private int fadingEdgeSize;
    private Bitmap[] ratingBitmaps;

    private Paint plainTextPaint;
    private Paint boldTextPaint;
    private Paint.FontMetricsInt fontMetrics;

    /**
     * Horizontal offset added to every part's startX. It starts at the view width and decreases
     * each frame.
     */
    private float scrollX;
    /**
     * When scrollX drops below this value, the row restarts.
     */
    private float xScrollEnd;
    private double scrollSpeed;

    public CommentsScroller(Context context) {
        super(context);
    }

    public CommentsScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentsScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from the AnimatedView constructor, before this class's field initializers; of the
     * fields set here, none has an initializer.
     */
    @Override
    protected void init() {
        // Both paints use the same size, so their widths differ only by the fake bold. Line
        // metrics come from the bold paint.
        final float fontSize = getResources().getDimension(R.dimen.comment_scroller_text_size);

        plainTextPaint = new Paint();
        plainTextPaint.setColor(Color.WHITE);
        plainTextPaint.setAntiAlias(true);
        plainTextPaint.setTextSize(fontSize);
        plainTextPaint.setTextAlign(Paint.Align.LEFT);

        boldTextPaint = new Paint();
        boldTextPaint.setColor(Color.WHITE);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setTextSize(fontSize);
        boldTextPaint.setFakeBoldText(true);
        boldTextPaint.setTextAlign(Paint.Align.LEFT);

        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.now_playing_bg, null));

        fontMetrics = boldTextPaint.getFontMetricsInt();

        // Parsed from a string resource; it is the number of pixels moved per frame.
        scrollSpeed = Float.parseFloat(getResources().getString(R.string.comments_scroller_speed));

        fadingEdgeSize = getResources().getDimensionPixelSize(R.dimen.comments_scroller_fading_edge_size);

        initGradients();
        initRatingBitmaps();
    }

    private void initGradients() {
        final int backgroundColor = ResourcesCompat.getColor(getResources(), R.color.now_playing_bg, null);
        // Masking clears the alpha byte and keeps RGB, giving a fully transparent version of the
        // background for the inner end of each gradient.
        final int backgroundColorNoAlpha = backgroundColor & 0x00FFFFFF; // Retrieve the same background colour but without alpha

        final int[] leftColors = {backgroundColor, backgroundColorNoAlpha};
        leftGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, leftColors);

        final int[] rightColors = {backgroundColorNoAlpha, backgroundColor};
        rightGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rightColors);
    }

    private void initRatingBitmaps() {
        final int iconWidth = ImageUtils.dpToPx(getContext(), 20);
        final int iconHeight = ImageUtils.dpToPx(getContext(), 20);
        // Ratings 1 to 6 map to index rating - 1. Index 6 holds rating_0, so a source number of 7
        // shows that icon. Numbers outside 1 to 7 make ImagePart throw.
        ratingBitmaps = new Bitmap[7];
        ratingBitmaps[0] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_1, iconWidth, iconHeight);
        ratingBitmaps[1] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_2, iconWidth, iconHeight);
        ratingBitmaps[2] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_3, iconWidth, iconHeight);
        ratingBitmaps[3] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_4, iconWidth, iconHeight);
        ratingBitmaps[4] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_5, iconWidth, iconHeight);
        ratingBitmaps[5] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_6, iconWidth, iconHeight);
        ratingBitmaps[6] = ImageUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.rating_0, iconWidth, iconHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The text height is the ascent magnitude plus the descent.
        final int defaultTextHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        final Drawable dummyDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.rating_1, null);
        // The height comes from the drawable's intrinsic size, with 40 px used if the drawable
        // cannot be loaded; the drawn bitmaps are 20 dp.
        final int defaultIconHeight = dummyDrawable != null ? dummyDrawable.getIntrinsicHeight(): 40;
        final int actualHeight = Math.max(defaultTextHeight, defaultIconHeight);
        // The width follows the measure spec. The height ignores heightMeasureSpec and uses the
        // taller of text and icon.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), actualHeight);

        // Example: a measured height of 60 and a text height of 40 give an offset of 10.
        textYOffset = (getMeasuredHeight() - defaultTextHeight) / 2;
        iconYOffset = (getMeasuredHeight() - ratingBitmaps[0].getHeight()) / 2;

        leftGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        leftGradientDrawable.setBounds(0, 0, fadingEdgeSize, getMeasuredHeight());

        rightGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        rightGradientDrawable.setBounds(getMeasuredWidth() - fadingEdgeSize, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The scroll advances once per frame, so the speed depends on how often the view is
        // redrawn.
        update();

        for (final Part part : parts) {
            if (part.isVisible(Math.round(scrollX), getMeasuredWidth())) {
                // Text parts get the bold or plain paint; image parts get null.
                part.draw(part instanceof TextPart ? ( (TextPart)part).isBold ? boldTextPaint : plainTextPaint : null, canvas, Math.round(scrollX));
            }
        }

        // The gradients are drawn after the parts so the edges fade over the scrolling content.
        leftGradientDrawable.draw(canvas);
        rightGradientDrawable.draw(canvas);
    }

    public void update() {
        scrollX -= scrollSpeed;

        // xScrollEnd starts at 0, so before setHtmlContent the first frame already resets the
        // scroll.
        if (scrollX < xScrollEnd) {
            resetScrollX();
        }
    }

    public void stop() {
        Timber.d("Received stop signal");
        setVisibility(INVISIBLE);
        stopAnimating();
    }

    private void resetScrollX() {
        // The row restarts just beyond the right edge.
        scrollX = getMeasuredWidth();

        if (!parts.isEmpty()) {
            final Part lastPart = parts.get(parts.size() - 1);
            // Example: content 500 px wide in a 300 px view gives an end of -800. The last part
            // leaves the screen at -500, and a further view-width of blank scrolling passes before
            // the reset.
            xScrollEnd = -(lastPart.startX + lastPart.width) - getWidth();
        }

        Timber.d("Resetting scrollX to: %s", scrollX);
    }

    /**
     * This does not remeasure or reset the scroll; with no parts, the next start() will not
     * animate.
     */
    public void clearParts() {
        parts.clear();
    }

    public void start() {
        Timber.d("Received start signal");
        setVisibility(VISIBLE);

        // With no parts the view is shown but no redraw loop starts.
        if (!parts.isEmpty()) {
            startAnimating();
        } else {
            Timber.d("No text to scroll. Ignoring start signal!");
        }
    }

    public void setHtmlContent(final String htmlText) {
        parts.clear();

        try {
            // A flag of 0 is the legacy parse mode. With no image getter, each img tag becomes an
            // ImageSpan that keeps its source string.
            final Spanned spanned = Html.fromHtml(htmlText, 0);
            final ImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
            // Sorting by start position makes the loop walk the images in text order.
            sortSpans(imageSpans, spanned);

            final String spannedText = spanned.toString();
            for (int index = 0; index < imageSpans.length; index++) {
                final ImageSpan imageSpan = imageSpans[index];

                // An image without a source throws here and lands in the outer catch.
                final Matcher imageNumberMatcher = ratingImageNumberPattern.matcher(Objects.requireNonNull(imageSpan.getSource()));
                if (imageNumberMatcher.find()) {
                    final int ratingImageNumber = Integer.parseInt(imageNumberMatcher.group());
                    parts.add(new ImagePart(ratingImageNumber, ratingBitmaps));
                } else {
                    // The image source may consist of just the rating number, e.g. only "1".
                    try {
                        final int ratingImageNumber = Integer.parseInt(imageSpan.getSource());
                        parts.add(new ImagePart(ratingImageNumber, ratingBitmaps));
                    } catch (Exception e) {
                        // Any parse failure is rethrown so the outer catch replaces all parts with
                        // the error text.
                        throw new RuntimeException("Unable to parse rating image.");
                    }
                }

                // Each image owns the text between its end and the next image's start, or the end
                // of the text; any text before the first image is never shown. Example:
                // "[img]Anna: great[img]Bo: meh" yields "Anna:" in bold and " great" in plain.
                final int start = spanned.getSpanEnd(imageSpan);
                final int end = index < imageSpans.length - 1 ? spanned.getSpanStart(imageSpans[index + 1]) : spannedText.length();

                final String subText = spannedText.substring(start, end);
                // With no colon, indexOf returns -1, so colonIndex is 0, the bold part is empty,
                // and all the text is plain.
                final int colonIndex = subText.indexOf(':') + 1; // Include colon character also

                final String textBold = subText.substring(0, colonIndex);
                parts.add(new TextPart(textBold, true));

                final String textPlain = subText.substring(colonIndex);
                parts.add(new TextPart(textPlain, false));
            }
        } catch (Exception e) {
            /*
            * We ended here either because:
            *   - the comments contained HTML that could not be parsed, or because..
            *   - we were unable to parse a rating image number.
            *
            * Show a default error text instead of the comments.
            * */
            Timber.e(e, "Comment scroller parse error");
            // Any parts added before the failure are dropped, so only the error text is shown.
            parts.clear();
            parts.add(new TextPart(getContext().getString(R.string.now_playing_comments_scroller_error_text1), true));
            parts.add(new ImagePart(1, ratingBitmaps));
            parts.add(new TextPart(getContext().getString(R.string.now_playing_comments_scroller_error_text2), false));
        }

        // HTML with no images produces no parts, so a "no comments" line is shown instead.
        if (parts.isEmpty()) {
            setEmptyText();
        }

        // Measuring has to come before the reset, which reads the last part's startX and width.
        measureParts();

        resetScrollX();
    }

    private void setEmptyText() {
        parts.add(new TextPart(getContext().getString(R.string.now_playing_comments_scroller_no_comments), false));
    }

    /**
     * ImageSpan is a MetricAffectingSpan, so the sorted image spans fit this parameter.
     */
    private void sortSpans(final MetricAffectingSpan[] spans, final Spanned spanned) {
        Arrays.sort(spans, new SpanComparator(spanned));
    }

    private void measureParts() {
        // Widths accumulate into start positions: widths 20, 60 and 100 give startX values of 0,
        // 20 and 80.
        int offsetToNextXPositionInCanvas = 0;
        for (final Part part : parts) {
            part.startX = offsetToNextXPositionInCanvas;

            part.width = part.measure(part instanceof TextPart ? ((TextPart)part).isBold ? boldTextPaint : plainTextPaint : null);

            offsetToNextXPositionInCanvas += part.width;
        }
    }

    private static class SpanComparator implements Comparator<MetricAffectingSpan> {

        private final Spanned spanned;

        SpanComparator(Spanned spanned) {
            this.spanned = spanned;
        }

        @Override
        public int compare(MetricAffectingSpan span1, MetricAffectingSpan span2) {
            // Spans are ordered by ascending start index in the text.
            return Integer.compare(spanned.getSpanStart(span1), spanned.getSpanStart(span2));
        }
    }

    private abstract static class Part {

        /**
         * startX is relative to the start of the content, not to the screen.
         */
        int startX;
        int width;

        /**
         * Measure the width of the part.
         *
         * @param textPaint can be null for e.g. rating images
         * @return the width of the part.
         */
        public abstract int measure(Paint textPaint);

        /**
         * Draw the part to a canvas.
         *
         * @param textPaint can be null for e.g. rating images
         * @param canvas the canvas to draw on
         * @param drawXOffset the x-position offset where the part should be placed on the canvas
         */
        public abstract void draw(Paint textPaint, Canvas canvas, int drawXOffset);

        /**
         * Calculate if the part is visible within the visible area of the canvas.
         *
         * @param left x-position offset applied to the part
         * @param right width of the visible area
         * @return true if part is visible, false if not
         */
        boolean isVisible(int left, int right) {
            // Example: startX 80, width 100 and left -120 give a range of -40 to 60; with right at
            // 300, the end is visible.
            final int startX = this.startX + left;
            final int endX = startX + width;
            final boolean partStartVisible = startX >= 0 && startX <= right;
            final boolean partEndVisible = endX >= 0 && endX <= right;
            // This covers a part wider than the view whose ends are both off screen.
            final boolean partSpanningVisibleArea = startX < 0 && endX > right;

            return partStartVisible || partEndVisible || partSpanningVisibleArea;
        }
    }

    private class TextPart extends Part {

        String text;
        boolean isBold;

        private TextPart(String text, boolean isBold) {
            this.text = text;
            this.isBold = isBold;
        }

        @Override
        public int measure(Paint textPaint) {
            // The cast drops the fraction, so 45.8 px becomes 45.
            return (int) textPaint.measureText(text);
        }

        @Override
        public void draw(Paint textPaint, Canvas canvas, int drawXOffset) {
            // Using -ascent as the baseline puts the top of the text at textYOffset.
            canvas.drawText(text, startX + drawXOffset, -1 * fontMetrics.ascent + textYOffset, textPaint);
        }
    }

    private class ImagePart extends Part {

        Bitmap bitmap;

        private ImagePart(int ratingImageNumber, Bitmap[] ratingBitmaps) {
            // The bitmap index is rating - 1, so 1 selects the first bitmap. Out-of-range numbers
            // throw ArrayIndexOutOfBoundsException.
            this.bitmap = ratingBitmaps[ratingImageNumber - 1];
        }

        @Override
        public int measure(Paint textPaint) {
            return bitmap.getWidth();
        }

        @Override
        public void draw(Paint textPaint, Canvas canvas, int drawXOffset) {
            // With a null paint the bitmap is drawn with default settings.
            canvas.drawBitmap(bitmap, startX + drawXOffset, iconYOffset, null);
        }
    }
}
