/*
 * Drives paging controls shown as a non-selectable footer under the track list. Each button, or a
 * page chosen in a dialog, asks the activity to load a zero-based page 350 ms later. setPageInfo
 * must then be called with the loaded page. It stores the current index and page count that the
 * click handlers read, enables or disables the buttons, and updates the "Page x of y" text.
 */
package dk.dallaza.rko;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.helpers.ComposeHelper;

import kotlin.Unit;

public class PaginationManager
{
    private final RKOMainActivity mainActivity;
    private final Handler handler = new Handler();
    /**
     * Zero-based, and like maxPages it stays zero until the first setPageInfo call.
     */
    private int currentPageIndex;
    private int maxPages;

    public PaginationManager(RKOMainActivity activity, final View paginationView, final ComposeHelper composeHelper)
    {
        mainActivity = activity;

        View firstPageButton = paginationView.findViewById(R.id.firstPageButton);
        firstPageButton.setOnClickListener(view -> goToPageIndexDelayed(0));

        View previousPageButton = paginationView.findViewById(R.id.previousPageButton);
        previousPageButton.setOnClickListener(view -> goToPageIndexDelayed(currentPageIndex - 1));

        View nextPageButton = paginationView.findViewById(R.id.nextPageButton);
        nextPageButton.setOnClickListener(view -> goToPageIndexDelayed(currentPageIndex + 1));

        View lastPageButton = paginationView.findViewById(R.id.lastPageButton);
        lastPageButton.setOnClickListener(view -> goToPageIndexDelayed(maxPages - 1));

        View pageText = paginationView.findViewById(R.id.pageText);
        // The dialog works with one-based page numbers, so the current index is passed plus one
        // and the choice is turned back into an index.
        pageText.setOnClickListener(view -> composeHelper.showPageSelectDialog(currentPageIndex + 1, maxPages, selectedPage ->
        {
            goToPageIndexDelayed(selectedPage - 1);

            Toast.makeText(activity, "Jumped to page " + selectedPage, Toast.LENGTH_SHORT).show();

            // The callback is a Kotlin function and has to return Unit.
            return Unit.INSTANCE;
        }));

        ListView listView = (ListView) activity.findViewById(R.id.trackListView);
        listView.addFooterView(paginationView, null, false);
    }

    public void setPageInfo(int pageIndex, int maxPageCount)
    {
        setButtonEnabled((ImageView) mainActivity.findViewById(R.id.firstPageButton), pageIndex > 0);
        setButtonEnabled((ImageView) mainActivity.findViewById(R.id.previousPageButton), pageIndex > 0);
        // With pageIndex 0 and maxPageCount 3, first and previous are disabled while next and last
        // stay enabled. With one page, all four are disabled.
        setButtonEnabled((ImageView) mainActivity.findViewById(R.id.nextPageButton), pageIndex < maxPageCount - 1);
        setButtonEnabled((ImageView) mainActivity.findViewById(R.id.lastPageButton), pageIndex < maxPageCount - 1);

        this.currentPageIndex = pageIndex;
        this.maxPages = maxPageCount;

        ((TextView) mainActivity.findViewById(R.id.pageText)).setText(String.format("Page %s of %s", pageIndex + 1, maxPageCount));
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    private void goToPageIndexDelayed(final int pageIndex)
    {
        // Each click posts its own delayed request, and nothing cancels the earlier ones.
        handler.postDelayed(() -> mainActivity.goToPage(pageIndex), 350);
    }

    private void setButtonEnabled(ImageView imageView, boolean enable)
    {
        imageView.setEnabled(enable);
        // Disabled buttons are drawn at alpha 0x46 out of 0xFF.
        imageView.setAlpha(enable ? 0xFF : 0x46);
    }
}
