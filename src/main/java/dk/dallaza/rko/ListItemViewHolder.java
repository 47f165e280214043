/*
 * Holds direct references to the views of one track list row, so they can be looked up once and
 * reused. It has only package-visible fields, which code in the same package sets and reads.
 */
package dk.dallaza.rko;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

class ListItemViewHolder {
    TextView newMarker;
    TextView composerTextView;
    TextView arrangerTextView;
    TextView dateTextView;
    TextView trackTitleTextView;
    TextView fileInfoTextView;
    LinearLayout controlsLayout;
    LinearLayout listLayout;
    ImageView coverArtImageView;
    ImageView playImageView;
    ViewFlipper playFlipper;
    ImageView pauseImageView;
    ViewFlipper pauseFlipper;
    ImageView resumeImageView;
    ImageView stopImageView;
    ImageView downloadImageView;
    ImageView ratingView;
}
