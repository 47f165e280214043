/*
 * Builds the main options menu as a popup window holding a RecyclerView of eight icon-and-label
 * items, which is created the first time show is called and reused after that. updateMenu enables
 * or disables entries from the player, activity and network state. A tap dismisses the popup after
 * a short delay and then maps the item position to an action on the main activity.
 */
package dk.dallaza.rko.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.dallaza.rko.R;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.activity.RKOPreferenceActivity;
import dk.dallaza.rko.adapter.PopupOptionsMenuAdapter;
import dk.dallaza.rko.media.RKOPlayer;
import dk.dallaza.rko.util.NetworkHelper;

/**
 * Holds a popup-type window to be used for the main options menu
 */
public class PopupOptionsMenu
{
    /**
     * The indices must match the order of the addItem calls in createAdapter, because
     * onItemSelected and updateMenu identify items only by their position.
     */
    private static final int NOW_PLAYING_MENU_INDEX = 0;
    private static final int DOWNLOADS_MENU_INDEX   = 1;
    private static final int HOME_MENU_INDEX        = 2;
    private static final int ORDER_BY_MENU_INDEX    = 3;
    private static final int SEARCH_MENU_INDEX      = 4;
    private static final int REFRESH_MENU_INDEX     = 5;
    private static final int SETTINGS_MENU_INDEX    = 6;
    private static final int QUIT_MENU_INDEX        = 7;

    private RKOMainActivity mainActivity;
    private RKOPlayer player;
    private PopupOptionsMenuAdapter adapter;
    private PopupWindow popupWindow;
    /**
     * Handler() binds to the looper of the thread that constructs this menu; it is used to run
     * click handling after a delay.
     */
    private Handler mainHandler = new Handler();

    public PopupOptionsMenu(RKOMainActivity mainActivity, RKOPlayer player)
    {
        this.mainActivity = mainActivity;
        this.player = player;
        createAdapter();
    }

    /**
     * The context and parent are used only on the first call, when the window is created. After
     * that the same window is shown again at the bottom centre.
     */
    public void show(Context context, ViewGroup parent, View anchorView)
    {
        if (popupWindow == null)
            createPopupWindow(context, parent);

        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void updateMenu()
    {
        if (adapter != null)
        {
            // Now Playing needs a current track and is disabled while that screen is already
            // showing. Downloads needs offline remixes, and Refresh needs a network connection.
            adapter.setEnabled(NOW_PLAYING_MENU_INDEX, (player.getCurrentTrack() != null && !mainActivity.isNowPlayingScreenShowing()));
            adapter.setEnabled(DOWNLOADS_MENU_INDEX, (mainActivity.getRemixListHelper().hasOfflineRemixes()));
            adapter.setEnabled(REFRESH_MENU_INDEX, (NetworkHelper.INSTANCE.isNetworkAvailable()));
        }
    }

    private void createAdapter()
    {
        adapter = new PopupOptionsMenuAdapter();
        adapter.addItem(R.drawable.ic_music, "Now Playing");
        adapter.addItem(R.drawable.ic_folder_download, "Downloads");
        adapter.addItem(R.drawable.ic_home, "Home");
        adapter.addItem(R.drawable.ic_sort, "Order by");
        adapter.addItem(R.drawable.ic_magnify, "Search");
        adapter.addItem(R.drawable.ic_refresh, "Refresh (online)");
        adapter.addItem(R.drawable.ic_settings, "Settings");
        adapter.addItem(R.drawable.ic_close, "Quit");

        // Dismissal and the action are delayed by 350 ms after the tap, then run on the handler's
        // thread in that order.
        adapter.setOnClickedListener((item, position) ->
                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        popupWindow.dismiss();
                        onItemSelected(position);
                    }
                }, 350));
    }

    private void createPopupWindow(Context context, ViewGroup parent)
    {
        View layout = LayoutInflater.from(context).inflate(R.layout.popup_options_menu, parent, false);

        popupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a touch outside the popup reach the interceptor
        // below as ACTION_OUTSIDE.
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.PopupOptionMenuAnimation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.options_menu_gradient_bg));

        popupWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    // Dismiss the popup window here
                    popupWindow.dismiss();
                    // Consuming the outside touch keeps it from being handled further after the
                    // dismiss.
                    return true;
                }
                return false;
            }
        });

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.optionsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);
    }

    private void onItemSelected(int position)
    {
        switch (position)
        {
            case QUIT_MENU_INDEX:
                mainActivity.quit();
                break;

            case HOME_MENU_INDEX:
                // Online content is preferred. The list scrolls back to its first page only when
                // the user is coming from the offline list.
                if (mainActivity.getRemixListHelper().hasOnlineRemixes())
                {
                    boolean scrollBackToPage1 = mainActivity.isShowingOfflineContent();
                    mainActivity.showOnlineRemixList(scrollBackToPage1);
                }
                else
                    mainActivity.showOfflineRemixList(true);        // Only offline available, so just go back

                break;

            case DOWNLOADS_MENU_INDEX:
                mainActivity.showOfflineRemixList(true);
                break;

            case ORDER_BY_MENU_INDEX:
                mainActivity.selectOrderBy();
                break;

            case SEARCH_MENU_INDEX:
                mainActivity.promptSearch(null);
                break;

            case SETTINGS_MENU_INDEX:
                mainActivity.startActivity(new Intent(mainActivity, RKOPreferenceActivity.class));
                break;

            case NOW_PLAYING_MENU_INDEX:
                mainActivity.getNowPlayingHelper().showNowPlaying(mainActivity.getPlayer().getCurrentTrack());
                break;

            case REFRESH_MENU_INDEX:
                mainActivity.refreshTrackList();
                break;
        }
    }
}
