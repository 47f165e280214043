package dk.dallaza.rko.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import dk.dallaza.rko.R;

import timber.log.Timber;

/**
 * Custom image view that displays the progress by clipping its own bounds based on
 * the progress in the mp3.
 */
public class PlayProgressView extends AppCompatImageView{
    /**
     * Delays in milliseconds between redraws: 100 while playing, 10 while buffering for a smoother
     * fade.
     */
    public static final int PROGRESS_UPDATE_FREQUENCY = 100;
    public static final int BUFFERING_UPDATE_FREQUENCY = 10;

    /**
     * Inset in pixels kept clear on each side of the progress fill.
     */
    public static final int BORDER_SIZE = 3;

    // The fraction of how much of the current track has been played.
    private float progress = 0.0f;

    private MediaPlayer mediaPlayer;

    // Instance variable to keep track of whether or not the progress view is buffering right now.
    private boolean isBuffering;
    private Drawable progressImage;
    private Drawable bufferingImage;

    private int alpha;
    private float alphaAngle = 0.0f;

    private boolean keepAnimating = false;

    private final Rect rect = new Rect();
    private final Handler handler = new Handler();

    public PlayProgressView(Context context) {
        super(context);
        init();
    }

    public PlayProgressView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        readAttributes(context, attrs);
        init();
    }

    public PlayProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.PlayProgressView, 0, 0);

        try {
            bufferingImage = ta.getDrawable(R.styleable.PlayProgressView_bufferingImage);
        } finally {
            ta.recycle();
        }
    }

    private void init() {
        this.setScaleType(ImageView.ScaleType.FIT_XY);

        // Backup the original image that was passed in the XML.
        progressImage = getDrawable();

        // Fall back to a density-scaled width when no minimum width is set.
        if( getMinimumWidth() == 0 ) {
            setMinimumWidth( (int)(80 * getResources().getDisplayMetrics().density));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight();
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if( isBuffering ) {
            setImageAlpha(alpha);
        }

        // The fill spans the width minus both borders. Example: width 206 and progress 0.5 gives
        // round(200*0.5) = 100, so the clip ends at 103.
        int progressRight = Math.round( (this.getWidth()-(BORDER_SIZE*2))*progress );

        // Make sure the progress bar is at least 1 px wide after progress starts.
        if( progress > 0.f ) {
            // Rounding could otherwise give 0 at very small progress, leaving no visible fill.
            progressRight = Math.max( progressRight, 1 );
        }

        rect.set(0, 0, progressRight+BORDER_SIZE, this.getHeight());
        // Clipping before super.onDraw hides the part of the image past the current progress.
        canvas.clipRect(rect);

        super.onDraw(canvas);
    }

    public void notifyPlayStarted(MediaPlayer mediaPlayer) {
        Timber.w( "notified to start" );

        // First forcefully update the current state of the progress bar to non-buffering.
        setBuffering( mediaPlayer, false );

        this.mediaPlayer = mediaPlayer;

        startAnimating();
    }

    public void notifyPlayStopped() {
        mediaPlayer = null;
        stopAnimating();
        progress = 0.0f;
        isBuffering = false;
        invalidate();
    }

    public void startAnimating() {

        keepAnimating = true;

        Runnable progressRunnable = new Runnable() {

            @Override
            public void run() {
                update();
                if( keepAnimating ) {
                    int delay = PROGRESS_UPDATE_FREQUENCY;
                    if( isBuffering ) {
                        delay = BUFFERING_UPDATE_FREQUENCY;
                    }
                    handler.postDelayed(this, delay);
                }
            }
        };

        // Drops any runnable already queued, so repeated calls never run two update loops at once.
        handler.removeCallbacksAndMessages( null );
        handler.post(progressRunnable);
    }

    private void update() {
        if( !isBuffering ) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Progress is a fraction from 0 to 1, e.g. 30000 ms into 120000 ms gives 0.25.
                    progress = ((float) mediaPlayer.getCurrentPosition()) / ((float) mediaPlayer.getDuration());
                    postInvalidate();
                }
            } catch( IllegalStateException e ) {
                // Might happen if the mediaPlayer instance is released in another thread.
                Timber.e( e, "PlayProgressView" );
            }
        } else {
            // Stretch the area out to 100%
            progress = 1.f;

            // Fade in and out.
            alpha = (int) Math.abs( Math.round(Math.sin(alphaAngle)*255.d) );
            alphaAngle += 0.03f;
            invalidate();
        }
    }

    public void onApplicationPaused() {
        // The loop only stops posting on its next tick; callbacks already queued still run once.
        keepAnimating = false;
    }

    public void onApplicationResumed() {
        if( mediaPlayer != null ) {
            startAnimating();
        }
    }

    public void stopAnimating() {
        keepAnimating = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Switches between the buffering image and the progress image.
     * @param isBuffering Indicates whether the widget is currently buffering.
     */
    protected void setBuffering(MediaPlayer mediaPlayer, boolean isBuffering) {
        this.mediaPlayer = mediaPlayer;
        this.isBuffering = isBuffering;

        if( !isBuffering ) {
            setImageAlpha(255);
        }
        alphaAngle = 0.f;

        setImageDrawable( isBuffering ? bufferingImage : progressImage );

        // Restarts the loop so the new delay takes effect, but only when a player is set.
        this.onApplicationResumed();
    }
}
