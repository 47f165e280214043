/*
 * Draws sixteen vertical bars whose heights follow the live audio spectrum of a playback session.
 * start attaches an Android Visualizer to the session. A Runnable on the main Handler then reads
 * an FFT into the AudioSpectrumDataSet every UPDATE_RATE ms, updates the group levels and
 * invalidates, and onDraw scales each bar to its group's level. When no Visualizer is enabled, or
 * when playback has stopped and every level has fallen to zero, fixed random heights are drawn
 * dimmed and the loop stops reposting.
 */
package dk.dallaza.analyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import dk.dallaza.rko.R;

public class SpectrumAnalyzerView extends View
{
    private Visualizer visualizer;
    private AudioSpectrumDataSet spectrumDataSet;
    private Drawable spectrumBarDrawable;
    private Handler handler;
    private int barPixelWidth;
    private int barPixelHeight;
    private int xCenterOffset;
    private float[] randomPercents;
    /**
     * Starts true so the dimmed placeholder bars show until a frame with live data arrives.
     */
    private boolean showStaticViz = true;
    private boolean playbackActive;
    private boolean paused;

    public final static int UPDATE_RATE = 10; // milliseconds
    public final static int BAR_SPACING = 1;  // pixels

    public SpectrumAnalyzerView(Context context) {
        super(context);
        init();
    }

    public SpectrumAnalyzerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpectrumAnalyzerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        handler = new Handler();

        spectrumDataSet = new AudioSpectrumDataSet();

        spectrumBarDrawable = getResources().getDrawable(R.drawable.spectrum_bar_scalable);
        randomPercents = new float[spectrumDataSet.getGroups().length];

        // Each placeholder bar gets a fixed height between 20% and 100% of the bar, chosen once
        // per view.
        for (int i = 0; i < randomPercents.length; i++) {
            randomPercents[i] = (float) (0.2 + 0.8 * Math.random());
        }
    }

    public void start(int audioSessionId)
    {
        if (visualizer != null) {
            visualizer.release();
        }

        visualizer = new Visualizer(audioSessionId);
        // The Visualizer only accepts a new capture size while disabled, so it is turned off, set
        // to the largest supported size, then turned on again.
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setEnabled(true);

        // The byte buffer must match the Visualizer's capture size before the first getFft call,
        // which fills it in place.
        spectrumDataSet.setCaptureSize(visualizer.getCaptureSize());

        playbackActive = true;

        // While the app is paused the loop stays off, and onAppResumed starts it later.
        if (!paused) {
            startAnimating();
        }
    }

    public void onAppPaused() {
        paused = true;
    }

    public void onAppResumed()
    {
        paused = false;

        if(visualizer != null) {
            startAnimating();
        }
    }

    private void startAnimating()
    {
        final Runnable mAnimateSpectrum = new Runnable()
        {
            @Override
            public void run()
            {
                if(visualizer != null) {
                    visualizer.getFft(spectrumDataSet.getFftBytes());
                    spectrumDataSet.updateDbLevels();
                    // After playback stops the bars keep animating while the levels fall, and
                    // switch to the static view only once every group reaches zero.
                    showStaticViz = !isInitialized() || (!playbackActive && isZeroLevelReached());
                } else {
                    stopAnimating();
                    // Without a Visualizer there is no live data, so the static bars show and the
                    // loop ends.
                    showStaticViz = true;
                }

                invalidate();

                // Not reposting ends the loop, and start, onAppResumed or notifyPlaybackResumed
                // begins it again.
                if(!paused && !showStaticViz) {
                    handler.postDelayed(this, UPDATE_RATE);
                }
            }
        };

        // Clearing pending posts first keeps a single loop running, so repeated starts do not
        // stack extra updates.
        handler.removeCallbacksAndMessages(null);
        handler.post(mAnimateSpectrum);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        // Moves the origin to the top of the bar area. That is paddingTop below the view's top,
        // because barPixelHeight excludes both paddings.
        canvas.translate(0, getMeasuredHeight() - barPixelHeight - getPaddingBottom());

        if (spectrumDataSet != null)
        {
            spectrumBarDrawable.setAlpha(showStaticViz ? 70 : 125);
            float dbLevelNormalized;
            int dimLevel;
            int x;

            x = xCenterOffset;
            for (FrequencyGroup g : spectrumDataSet.getGroups())
            {
                if (showStaticViz)
                {
                    dbLevelNormalized = randomPercents[g.getIndex()];
                } else
                {
                    dbLevelNormalized = g.getDbLevel() / AudioSpectrumDataSet.MAX_DB_VAL;
                }

                // At least one pixel always shows. With barPixelHeight 100 and a level of 0.45,
                // dimLevel is 45 and the clip keeps y 55 to 100.
                dimLevel = Math.max(1, (int) (barPixelHeight * dbLevelNormalized));
                canvas.save();
                canvas.clipRect(x, barPixelHeight - dimLevel, barPixelWidth + x, barPixelHeight);
                // The drawable spans the full bar height and only its clipped bottom part shows,
                // so the image is not stretched by the level.
                spectrumBarDrawable.setBounds(x, 0, barPixelWidth + x, barPixelHeight);
                spectrumBarDrawable.draw(canvas);
                canvas.restore();
                x += barPixelWidth + BAR_SPACING;
            }
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        // The width is split into sixteen equal slots, each holding a bar that is BAR_SPACING
        // narrower than its slot, and half the remainder becomes the left offset. So 330 pixels
        // give 19-pixel bars and a 5-pixel offset.
        barPixelWidth = (getMeasuredWidth() / spectrumDataSet.getGroups().length - BAR_SPACING);
        xCenterOffset = (getMeasuredWidth() % spectrumDataSet.getGroups().length) / 2;
        barPixelHeight = getMeasuredHeight() - (getPaddingBottom() + getPaddingTop());
    }

    private int measureWidth(int measureSpec)
    {
        int width = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }

        // Uses barPixelWidth from the previous measure pass. Before any pass it is 0, which gives
        // 16 pixels.
        if (spectrumDataSet != null) {
            width = (barPixelWidth + BAR_SPACING) * spectrumDataSet.getGroups().length;
        }

        return width;
    }

    private int measureHeight(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    /**
     * True only when every group level is zero or below.
     */
    public boolean isZeroLevelReached()
    {
        boolean finished = true;
        for (FrequencyGroup g : spectrumDataSet.getGroups()) {
            if (g.getDbLevel() > 0) {
                finished = false;
            }
        }

        return finished;
    }

    public void stopAnimating()
    {
        // Drops any queued frame and releases the Visualizer. Afterwards only start creates a new
        // one, since onAppResumed needs a non-null visualizer and the loop shows static bars
        // without one.
        handler.removeCallbacksAndMessages(null);

        if (visualizer != null)
        {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    public boolean isInitialized() {
        return visualizer != null && visualizer.getEnabled();
    }

    /**
     * Leaves the loop running so the bars can fall to zero before the static view returns.
     */
    public void notifyPlayStopped() {
        playbackActive = false;
    }

    public void notifyPlaybackPaused() {
        playbackActive = false;
    }

    public void notifyPlaybackResumed()
    {
        playbackActive = true;
        startAnimating();
    }
}
