/*
 * Feeds remix rows to an Android list, showing one page of up to 50 entries at a time from an
 * active list that is either the full remix list or a filtered copy of it. Filtering and ordering
 * both replace or reorder that active list in place, then reset or keep the page offset that
 * getCount, getItem and getPosition all read. getView reads playback state from the player event
 * handler and stores each row's RemixDesc as the tag of its clickable views, so the shared click
 * listeners can tell which remix was tapped. An order must be set with setOrderBy before setFilter
 * or reSort, because they switch on the stored order.
 */
package dk.dallaza.rko;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import dk.dallaza.rko.helpers.CoverFetcherHelper;
import dk.dallaza.rko.media.PlayerEventHandler;
import dk.dallaza.rko.model.RemixDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ListAdapter implementation for the list of all remixes
 */

public class RemixListAdapter extends BaseAdapter {

    /**
     * Number of rows on a page; getCount, setPage and getMaxPageCount all derive their values from
     * it.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * The unfiltered list as given to the constructor; when no filter is active, sorting and
     * shuffling reorder this same list object.
     */
    private final List<RemixDesc> remixes;
    private final Context context;
    private final int viewResourceId;
    private final int itemBgPlaying;
    private final int controlsBg;
    private final int controlsBgPlaying;
    private final View.OnClickListener playListener;
    private final View.OnClickListener stopListener;
    private final View.OnClickListener pauseListener;
    private final View.OnClickListener resumeListener;
    private final View.OnClickListener downloadListener;
    private final View.OnClickListener ratingListener;
    private final PlayerEventHandler playerEventHandler;
    private final Drawable coverArtPlaceholder;
    /**
     * Indexed directly by a remix's rating, so ratings must lie in 0 to 6 or getRatingDrawable
     * throws ArrayIndexOutOfBoundsException.
     */
    private final int[] ratingResourceIds = new int[] {
            R.drawable.rating_0,
            R.drawable.rating_1,
            R.drawable.rating_2,
            R.drawable.rating_3,
            R.drawable.rating_4,
            R.drawable.rating_5,
            R.drawable.rating_6,
    };
    /**
     * Last filter text as given, with its original case kept, so reApplyFilter can rerun it after
     * the remix data changes.
     */
    private String filter;
    /**
     * Null when no filter is set; hasFilter tests this field rather than the filter text.
     */
    private List<RemixDesc> filteredRemixes;
    /**
     * List that paging, lookup and neighbour navigation work on: either remixes or
     * filteredRemixes.
     */
    private List<RemixDesc> activeRemixList;
    private int pageNumber = 0;
    /**
     * Index into activeRemixList of the first row on the current page, always pageNumber times
     * PAGE_SIZE.
     */
    private int pageIndexOffset = 0;
    /**
     * Starts as null and stays so until setOrderBy is first called.
     */
    private OrderBy orderBy;
    /**
     * When true, getView leaves row and control-bar backgrounds as they are instead of marking the
     * playing row.
     */
    private boolean nowPlayingMode;

    public RemixListAdapter(Context context, int viewResourceId, List<RemixDesc> remixes,
                    PlayerEventHandler playerEventHandler,
                    View.OnClickListener playListener,
                    View.OnClickListener stopListener,
                    View.OnClickListener pauseListener,
                    View.OnClickListener resumeListener,
                    View.OnClickListener downloadListener,
                    View.OnClickListener ratingListener
                    ) {

        this.context = context;
        this.viewResourceId = viewResourceId;
        this.remixes = remixes;
        this.playerEventHandler = playerEventHandler;
        this.playListener = playListener;
        this.stopListener = stopListener;
        this.pauseListener = pauseListener;
        this.resumeListener = resumeListener;
        this.downloadListener = downloadListener;
        this.ratingListener = ratingListener;
        itemBgPlaying = R.drawable.item_gradient_playing;
        controlsBg = R.drawable.track_control_bar_gradient;
        controlsBgPlaying = R.drawable.track_control_bar_gradient_playing;
        // Starts unfiltered and on page 0, with no order applied yet.
        activeRemixList = remixes;
        coverArtPlaceholder = CoverFetcherHelper.getPlaceholderDrawable(context);
    }

    /**
     * Looks up each row child view once and attaches the shared listeners; the listeners find
     * their remix through the view tags that getView sets on every bind.
     */
    private ListItemViewHolder createViewHolder(View remixView) {
        ListItemViewHolder viewHolder = new ListItemViewHolder();
        viewHolder.coverArtImageView = remixView.findViewById(R.id.coverArtImageView);
        viewHolder.trackTitleTextView = remixView.findViewById(R.id.trackTitleTextView);
        viewHolder.ratingView = remixView.findViewById(R.id.ratingImage);
        // The rating view only takes taps when this feature flag is on; its tag is still set on
        // every bind.
        if (FeatureFlag.REMIX_64.getEnabled()) {
            viewHolder.ratingView.setOnClickListener(ratingListener);
        }
        viewHolder.dateTextView = remixView.findViewById(R.id.dateTextView);
        viewHolder.arrangerTextView = remixView.findViewById(R.id.arrangerTextView);
        viewHolder.composerTextView = remixView.findViewById(R.id.composerTextView);
        viewHolder.fileInfoTextView = remixView.findViewById(R.id.fileInfoTextView);
        viewHolder.listLayout = remixView.findViewById(R.id.listLayout);
        viewHolder.controlsLayout = remixView.findViewById(R.id.controlsLayout);
        viewHolder.playFlipper = remixView.findViewById(R.id.playButtonFlipper);
        viewHolder.playImageView = remixView.findViewById(R.id.playImageView);
        viewHolder.playImageView.setOnClickListener(playListener);
        viewHolder.stopImageView = remixView.findViewById(R.id.stopImageView);
        viewHolder.stopImageView.setOnClickListener(stopListener);
        viewHolder.downloadImageView = remixView.findViewById(R.id.downloadImageView);
        viewHolder.downloadImageView.setOnClickListener(downloadListener);
        viewHolder.pauseFlipper = remixView.findViewById(R.id.pauseButtonFlipper);
        viewHolder.pauseImageView = remixView.findViewById(R.id.pauseImageView);
        viewHolder.pauseImageView.setOnClickListener(pauseListener);
        viewHolder.resumeImageView = remixView.findViewById(R.id.resumeImageView);
        viewHolder.resumeImageView.setOnClickListener(resumeListener);
        viewHolder.newMarker = remixView.findViewById(R.id.newMarker);
        return viewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RemixDesc remixDesc = getItem(position);
        // Both states are read before binding so the background, play flipper and pause flipper
        // all agree for this row.
        boolean isPlaybackStarted = playerEventHandler.isPlaybackStarted(remixDesc);
        boolean isPaused = playerEventHandler.isPaused(remixDesc) ;
        View remixView = convertView;
        if (remixView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            remixView = vi.inflate(viewResourceId, null);
        }
        // A recycled view already carries its holder as its tag, so lookups and listener setup run
        // only once per inflated view.
        ListItemViewHolder viewHolder = (ListItemViewHolder) remixView.getTag();
        if (viewHolder == null) {
            viewHolder = createViewHolder(remixView);
            remixView.setTag(viewHolder);
        }
        // The cover view is checked for null, so layouts without a cover can still use this
        // adapter.
        if (viewHolder.coverArtImageView != null) {
            if (CoverFetcherHelper.hasCover(remixDesc)) {
                String assetCoverFilename = CoverFetcherHelper.getAssetCoverFilename(remixDesc);
                // Bundled covers load from the app's assets, keyed by file name for Picasso's
                // cache, with a loading image while pending and the placeholder on error.
                Picasso.get().load("file:///android_asset/covers/" + assetCoverFilename).stableKey(assetCoverFilename).error(coverArtPlaceholder).placeholder(R.drawable.loading_screen).fit().centerInside().into(viewHolder.coverArtImageView);
            } else {
                Picasso.get().load(R.drawable.rko_cover).into(viewHolder.coverArtImageView);
            }
        }
        viewHolder.trackTitleTextView.setText(remixDesc.getTrackTitle());
        viewHolder.ratingView.setImageDrawable(getRatingDrawable(remixDesc.getRating()));
        viewHolder.ratingView.setTag(remixDesc);
        viewHolder.dateTextView.setText(remixDesc.getFormattedDate());
        viewHolder.arrangerTextView.setText(remixDesc.getArranger());
        viewHolder.composerTextView.setText(remixDesc.getComposer());
        viewHolder.fileInfoTextView.setText(remixDesc.getFormattedFileInfo());
        // Backgrounds are only updated outside now-playing mode, where the playing row is
        // highlighted.
        if (!nowPlayingMode) {
            viewHolder.listLayout.setBackgroundResource(isPlaybackStarted ? itemBgPlaying : R.color.black);
            viewHolder.controlsLayout.setBackgroundResource(isPlaybackStarted ? controlsBgPlaying : controlsBg);

        }
        // Child 1 of the play flipper is shown while this remix's playback has started, child 0
        // otherwise.
        viewHolder.playFlipper.setDisplayedChild(isPlaybackStarted ? 1 : 0);
        viewHolder.playImageView.setTag(remixDesc);
        viewHolder.stopImageView.setTag(remixDesc);

        if (remixDesc.isDownloaded()) {
            viewHolder.downloadImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_file_download_done, null));
        } else if (remixDesc.isDownloading()) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), android.R.drawable.stat_sys_download, null);
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            // mutate gives this row its own drawable state, so the colour filter and animation
            // below don't leak into other users of the same system drawable.
            animationDrawable = (AnimationDrawable) animationDrawable.mutate();
            animationDrawable.setColorFilter(context.getColor(R.color.media_button_icon_color), PorterDuff.Mode.SRC_IN);
            viewHolder.downloadImageView.setImageDrawable(animationDrawable);
            animationDrawable.start();
        } else {
            viewHolder.downloadImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_download, null));
        }
        viewHolder.downloadImageView.setBackgroundResource(remixDesc.isDownloaded() ? R.drawable.green_media_button : R.drawable.blue_media_button);
        // Disabled once downloaded or while downloading, so a second download can't start from
        // this row.
        viewHolder.downloadImageView.setEnabled(!remixDesc.isDownloaded() && !remixDesc.isDownloading());
        viewHolder.downloadImageView.setTag(remixDesc);
        // The pause flipper's child is only chosen while playback has started; otherwise it is
        // hidden below and its old child does not matter.
        if (isPlaybackStarted) {
            viewHolder.pauseFlipper.setDisplayedChild(isPaused ? 1 : 0);
        }
        viewHolder.pauseFlipper.setVisibility(isPlaybackStarted ? View.VISIBLE : View.GONE);
        viewHolder.pauseImageView.setTag(remixDesc);
        viewHolder.resumeImageView.setTag(remixDesc);
        if (viewHolder.newMarker != null) {
            // Not every item layout has a new marker
            viewHolder.newMarker.setVisibility(remixDesc.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
        return remixView;
    }

    @Override
    public int getCount() {
        // Rows left from the page offset, capped at a page; for 120 remixes on page 2 (offset 100)
        // this gives min(50, 20) = 20.
        return Math.min(PAGE_SIZE, activeRemixList.size() - pageIndexOffset);
    }

    @Override
    public RemixDesc getItem(int position) {
        // Positions are relative to the current page, so position 3 on page 1 reads index 53 of
        // the active list.
        return activeRemixList.get(pageIndexOffset + position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Counts the whole active list across all pages, unlike getCount.
     */
    public int getTotalCount() {
        if (activeRemixList != null) {
            return activeRemixList.size();
        } else {
            return 0;
        }
    }

    /**
     * For 120 remixes there are 3 pages, so setPage(2) sets the offset to 100 and setPage(3)
     * throws.
     */
    public void setPage(int pageNumber) {
        if (pageNumber >= getMaxPageCount()) {
            throw new RuntimeException("Page number out of range: " + pageNumber);
        }
        this.pageNumber = pageNumber;
        pageIndexOffset = pageNumber * PAGE_SIZE;
        notifyDataSetChanged();
    }

    public int getMaxPageCount() {
        // Rounds up so a partial last page still counts. 101 remixes give 3 pages and 100 give 2.
        // An empty list is one empty page.
        return Math.max(1, (int) Math.ceil((((double) activeRemixList.size()) / PAGE_SIZE)));
    }

    public int getCurrentPageNumber() {
        return pageNumber;
    }

    /**
     * @return false if the filter returns an empty list, otherwise true
     */
    public boolean setFilter(String filter) {
        this.filter = filter;
        if (filter != null) {
            filter = filter.toLowerCase();
            filteredRemixes = new ArrayList<>();
            for (RemixDesc remixDesc : remixes) {
                if (remixDesc.getArranger().toLowerCase().contains(filter) ||
                        remixDesc.getComposer().toLowerCase().contains(filter) ||
                        remixDesc.getTrackTitle().toLowerCase().contains(filter) ||
                        remixDesc.getSidSimpleDisplayName().toLowerCase().contains(filter)) {
                    filteredRemixes.add(remixDesc);
                }
            }
            if (filteredRemixes.isEmpty()) {
                return false;
            } else {
                activeRemixList = filteredRemixes;
                setOrderBy(orderBy, false);
                return true;
            }
        } else {
            activeRemixList = remixes;
            filteredRemixes = null;
            setOrderBy(orderBy, false);
            return true;
        }
    }

    public boolean hasFilter() {
        return filteredRemixes != null;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    /**
     * Sorts the active list in place with the comparator for the order, or shuffles it; with
     * maintainPage false the view returns to page 0, which also notifies the list. A null order
     * throws NullPointerException at the switch.
     */
    public void setOrderBy(OrderBy orderBy, boolean maintainPage) {
        this.orderBy = orderBy;
        switch (orderBy) {
            case DATE:
                activeRemixList.sort(new DateComparator());
                break;
            case RANKING:
                activeRemixList.sort(new RankingComparator());
                break;
            case TITLE:
                activeRemixList.sort(new TitleComparator());
                break;
            case SHUFFLE:
                Collections.shuffle(activeRemixList);
                break;
        }
        if (!maintainPage) {
            setPage(0);
        }
    }

    /**
     * Applies the current order again, for example after rankings or dates change, while staying
     * on the same page; SHUFFLE yields a new random order each time.
     */
    public void reSort() {
        setOrderBy(orderBy, true);
    }

    /**
     * @return false if the filter now returns an empty list, otherwise true
     */
    public boolean reApplyFilter() {
        return filter == null || setFilter(filter);
    }

    public List<RemixDesc> getRemixes() {
        return remixes;
    }

    /**
     * Finds the neighbour in the whole active list, so it may lie on another page; null is
     * returned for the last entry.
     */
    public RemixDesc getTrailingRemix(RemixDesc remixDesc) {
        int index = activeRemixList.indexOf(remixDesc);
        if (index < activeRemixList.size() - 1) {
            return activeRemixList.get(index + 1);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the remix is first in the list, or when indexOf gives -1 because it isn't
     * in the active list.
     */
    public RemixDesc getPrecedingRemix(RemixDesc remixDesc) {
        int index = activeRemixList.indexOf(remixDesc);
        if (index > 0) {
            return activeRemixList.get(index - 1);
        } else {
            return null;
        }
    }

    /**
     * Matches by object identity, not equals, and returns a page-relative index: on page 1 the
     * entry at index 55 gives 5, and one on another page gives a value outside 0 to getCount minus
     * 1.
     */
    public int getPosition(RemixDesc remixDesc) {
        for (int i = 0; i < activeRemixList.size(); i++) {
            if (activeRemixList.get(i) == remixDesc) {
                return i - pageIndexOffset;
            }
        }
        return -1;
    }

    public void setNowPlayingMode(boolean nowPlayingMode) {
        this.nowPlayingMode = nowPlayingMode;
    }

    private Drawable getRatingDrawable(int rating) {
        return context.getResources().getDrawable(ratingResourceIds[rating]);
    }

    public enum OrderBy {
        DATE,
        RANKING,
        TITLE,
        SHUFFLE;
    }

    /**
     * Newest first: o2 is compared against o1, so larger publish dates come earlier.
     */
    private static class DateComparator implements Comparator<RemixDesc> {

        @Override
        public int compare(RemixDesc o1, RemixDesc o2) {
            return Long.compare(o2.getPublishDate(), o1.getPublishDate());
        }
    }

    /**
     * Lower ranking values come first.
     */
    private static class RankingComparator implements Comparator<RemixDesc> {

        @Override
        public int compare(RemixDesc o1, RemixDesc o2) {
            return Integer.compare(o1.getRanking(), o2.getRanking());
        }
    }

    /**
     * Uses String.compareTo, so titles sort by character code and upper-case letters come before
     * lower-case ones.
     */
    private static class TitleComparator implements Comparator<RemixDesc> {

        @Override
        public int compare(RemixDesc o1, RemixDesc o2) {
            return o1.getTrackTitle().compareTo(o2.getTrackTitle());
        }
    }

}
