/*
 * Runs the main screen of a remix player. The screen holds a paged, filterable track list backed
 * by a RemixListAdapter and a now-playing view, which share a ViewFlipper. onCreate builds the
 * player, views and helpers, then asks the list helper to load remixes and continues in
 * onRemixListsLoaded, which picks the online or the offline list. Row buttons lead to playRemix
 * and downloadTrack; each waits on a permission check, and download results come back through the
 * TrackDownloadListener callbacks. Notification broadcasts control the shared player, while a
 * connectivity receiver reacts to network changes, rechecking a loss before switching to offline
 * content.
 */
package dk.dallaza.rko.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import dk.dallaza.analyzer.SpectrumAnalyzerView;
import dk.dallaza.rko.PaginationManager;
import dk.dallaza.rko.R;
import dk.dallaza.rko.RemixListAdapter;
import dk.dallaza.rko.db.RKOQueryHelper;
import dk.dallaza.rko.helpers.BottomBarHelper;
import dk.dallaza.rko.helpers.ComposeHelper;
import dk.dallaza.rko.helpers.ContextMenuHelper;
import dk.dallaza.rko.helpers.NowPlayingHelper;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.helpers.RemixListHelper;
import dk.dallaza.rko.helpers.WhatsNewDialog;
import dk.dallaza.rko.helpers.WhatsNewManager;
import dk.dallaza.rko.media.MusicNotificationHelper;
import dk.dallaza.rko.media.PlayProgressView;
import dk.dallaza.rko.media.PlayerEventHandler;
import dk.dallaza.rko.media.RKOPlayer;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.net.DownloadProgressHandler;
import dk.dallaza.rko.net.DownloadService;
import dk.dallaza.rko.net.TrackDownloadListener;
import dk.dallaza.rko.scanner.ScanForNewTracksWorker;
import dk.dallaza.rko.scanner.ScannerNotificationHelper;
import dk.dallaza.rko.util.DialogUtils;
import dk.dallaza.rko.util.NetworkHelper;
import dk.dallaza.rko.util.OnSwipeTouchListener;
import dk.dallaza.rko.util.ScreenUtils;
import dk.dallaza.rko.widget.PopupOptionsMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Receives download results because downloadTrack passes this activity as the listener of every
 * DownloadProgressHandler it creates.
 */
public class RKOMainActivity extends AppCompatActivity implements TrackDownloadListener
{
    /**
     * Play/pause, stop and quit actions are the three entries in the notification receiver's
     * filter; the reload action is not in that filter and is handled in onNewIntent instead.
     */
    public static final String PLAY_PAUSE_INTENT_ACTION = "rko2go.intent.action.pause";
    public static final String STOP_INTENT_ACTION = "rko2go.intent.action.stop";
    public static final String QUIT_INTENT_ACTION = "rko2go.intent.action.quit";
    public static final String RELOAD_INTENT_ACTION = "rko2go.intent.action.reload";

    private static final String TAG = "RKOMainActivity";

    /**
     * Charset name given to URLDecoder.decode when downloadTrack turns a download filename into a
     * track name.
     */
    private static final String ENCODING_UTF = "UTF-8";

    /**
     * Replaced by a new adapter on every showRemixList call and null until the first one.
     * isShowingOfflineContent and onBackPressed check it for null, but goToPage, setListFilter,
     * selectOrderBy and the download callbacks call it directly, so they need a list to have been
     * shown.
     */
    private RemixListAdapter remixListAdapter;
    private RKOQueryHelper queryHelper;
    /**
     * One player per activity, shared by the row buttons, the notification receiver, the options
     * menu and deleteRemix; it is destroyed in onDestroy.
     */
    private RKOPlayer player;

    private ListView listView;
    private PlayProgressView playProgressView;
    private SpectrumAnalyzerView spectrumAnalyzerView;

    private PlayerEventHandler playerEventHandler;
    private RemixListHelper remixListHelper;
    private PopupOptionsMenu popupOptionsMenu;
    private RKOPreferences rkoPreferences;
    private PaginationManager paginationManager;
    private BottomBarHelper bottomBarHelper;
    private TrackButtonsHandler trackButtonsHandler;
    private NowPlayingHelper nowPlayingHelper;
    private ContextMenuHelper contextMenuHelper;
    private ComposeHelper composeHelper;

    private ConnectionChangeReceiver connectionChangeReceiver;
    private BroadcastReceiver notificationPlayControlReceiver;
    /**
     * First visible row recorded by showNowPlaying just before the flipper switches away from the
     * list; ensureListShowing scrolls back to it on return.
     */
    private int savedListPosition;

    /**
     * Decides whether the REMIX_64_INTEGRATION dialog is offered after the lists load, and records
     * when it has been shown.
     */
    private final WhatsNewManager whatsNewManager = WhatsNewManager.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ScreenUtils.logScreenHeightInDp(this);

        // A new activity instance starts with a null field, so the player is created here before
        // any view or helper that takes it is built.
        if(player == null)
        {
            player = new RKOPlayer(this);
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.main);
        listView = (ListView) findViewById(R.id.trackListView);

        trackButtonsHandler = new TrackButtonsHandler();

        playerEventHandler = new PlayerEventHandler(this);

        bottomBarHelper = new BottomBarHelper(this);
        nowPlayingHelper = new NowPlayingHelper(this);

        //Console style progress animation
        playProgressView = (PlayProgressView) findViewById(R.id.playProgressView);

        spectrumAnalyzerView = (SpectrumAnalyzerView) findViewById(R.id.spectrumAnalyzer);
        // Tapping the analyzer opens now-playing; showNowPlaying ignores the tap when nothing is
        // current or the screen already shows.
        spectrumAnalyzerView.setOnClickListener(view -> showNowPlaying());

        // The event handler drives both animated views, and it is handed to the player only after
        // both views are attached.
        playerEventHandler.setProgressView(playProgressView);
        playerEventHandler.setSpectrumAnalyzerView(spectrumAnalyzerView);

        player.setEventHandler(playerEventHandler);
        // The logo is drawn behind the empty list until onRemixListsLoaded clears it once a list
        // is shown.
        setListBGEnabled(true);

        // Both the now-playing item and the list get context menus; onCreateContextMenu tells them
        // apart by view.
        registerForContextMenu(findViewById(R.id.nowPlayingListItem));
        registerForContextMenu(listView);


        contextMenuHelper = new ContextMenuHelper(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent and handed to PaginationManager.
        View pageInfoBar = inflater.inflate(R.layout.page_info_bar, null);

        popupOptionsMenu = new PopupOptionsMenu(this, player);

        rkoPreferences = RKOPreferences.getInstance(this);

        queryHelper = new RKOQueryHelper(this);

        remixListHelper = new RemixListHelper(this);

        composeHelper = new ComposeHelper(this, nowPlayingHelper);

        paginationManager = new PaginationManager(this, pageInfoBar, composeHelper);

        View branding = findViewById(R.id.rkoLogo);
        branding.setOnClickListener(clickedView -> DialogUtils.showAboutDialog(this));

        View nowPlayingView = findViewById(R.id.nowPlayingView);
        // A right swipe on now-playing acts as back, and onBackPressed then flips to the list
        // through ensureListShowing.
        nowPlayingView.setOnTouchListener(new OnSwipeTouchListener(true)
        {
            @Override
            public void onSwipeRight()
            {
                onBackPressed();
            }
        });

        //Handle swipe gestures for this screen:
        listView.setOnTouchListener(new OnSwipeTouchListener(false)
        {
            @Override
            public void onSwipeLeft()
            {
                showNowPlaying();
            }
        });

        // Built here but registered only in onRemixListsLoaded and onRestart; unRegister tolerates
        // an onStop that comes before any registration.
        connectionChangeReceiver = new ConnectionChangeReceiver();
        // The notification receiver stays registered for the whole activity lifetime and is
        // removed in onDestroy.
        registerNotificationReceiver();

        // The background scan for new tracks is scheduled only when the user has enabled it in
        // preferences.
        if(rkoPreferences.getNewTrackScanEnabled()) ScanForNewTracksWorker.scheduleScan(this);

        // All three notification channels are created up front, before any download, playback or
        // scan notification can be posted.
        DownloadProgressHandler.createNotificationChannel(this);
        MusicNotificationHelper.createNotificationChannel(this);
        new ScannerNotificationHelper(this).createNotificationChannel();

        // Loading finishes in onRemixListsLoaded; onNewIntent and refreshTrackList reuse exactly
        // this call.
        remixListHelper.loadRemixes(this, this::onRemixListsLoaded);
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent == null) return;
        // TextUtils.equals also copes with a null action; any action other than reload is ignored.
        if(TextUtils.equals(intent.getAction(), RELOAD_INTENT_ACTION))
        {
            remixListHelper.loadRemixes(this, this::onRemixListsLoaded);
        }
    }

    /**
     * Builds an optional rationale, then requests the play permissions. A missing RECORD_AUDIO
     * adds the visualizer explanation, and a downloaded track without READ_MEDIA_AUDIO appends the
     * local-media line; with both held the rationale stays empty. Both outcomes of the request run
     * runWhenHandled, so a refusal never stops playback; only a denied RECORD_AUDIO turns the
     * visualizer off, and a grant turns it back on.
     */
    private void checkPlayPermissions(boolean isOffline, Runnable runWhenHandled)
    {
        String[] PERMS = getPlayPermissions();
        String rationale = "";

       if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
       {
            rationale = "The realtime AUDIO VISUALIZER requires a RECORD AUDIO permission to function.\n" +
                    "\nThis is optional and can be permanently denied / switched off from the succeeding system dialog.";
       }

        if(isOffline && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            rationale += "\nRKO needs permission to access local media library.";
        }

        Permissions.check(this, PERMS, rationale, new Permissions.Options()
                .sendDontAskAgainToSettings(false)
                .setRationaleDialogPositiveButton("Continue")
                .setRationaleDialogCancelable(false)
                .setRationaleDialogTitle("Sorry to nag you once again!"), new PermissionHandler()
        {
            @Override
            public void onGranted()
            {
                playerEventHandler.setVisualizerEnabled(true);
                runWhenHandled.run();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions)
            {
                if(new ArrayList<>(deniedPermissions).contains(Manifest.permission.RECORD_AUDIO))
                {
                    playerEventHandler.setVisualizerEnabled(false);
                }

                runWhenHandled.run();
            }
        });
    }

    /**
     * The permission list grows with the platform level: on API 33 or later it holds RECORD_AUDIO
     * and POST_NOTIFICATIONS, while on API 32 it holds RECORD_AUDIO alone.
     */
    private static String[] getPlayPermissions()
    {
        //Force add POST_NOTIFICATIONS for Android 13
        List<String> permissionRequests = new ArrayList<>();
        permissionRequests.add(Manifest.permission.RECORD_AUDIO);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            permissionRequests.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        return permissionRequests.toArray(new String[0]);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is requested only up to API 32; on later levels the action runs
     * straight away. On denial only a toast appears, and runWhenGranted is not run, so nothing is
     * queued.
     */
    private void checkExternalStoragePermission(Runnable runWhenGranted)
    {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
        {
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, "RKO needs permission to storage for downloading files.", new PermissionHandler()
            {
                @Override
                public void onGranted()
                {
                    runWhenGranted.run();
                }
                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions)
                {
                    Toast.makeText(context, "RKO won't be able to download remixes.", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            runWhenGranted.run();
        }
    }

    /**
     * Quit stops the player if there is one, removes the playback notification and finishes the
     * activity. Play/pause and stop need a player: play/pause resumes a paused track and pauses
     * any other state. After either one the list or now-playing item is redrawn. On API 33 or
     * later the receiver is registered as not exported, so broadcasts from other apps do not reach
     * it.
     */
    private void registerNotificationReceiver()
    {
        notificationPlayControlReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Timber.d( "Received intent from play notification");

                if(QUIT_INTENT_ACTION.equals(intent.getAction()))
                {
                    if(player != null)
                    {
                        player.stop();
                    }
                    MusicNotificationHelper.deleteNotification(context);
                    finish();
                }else if(player != null)
                {
                    if(PLAY_PAUSE_INTENT_ACTION.equals(intent.getAction()))
                    {
                        if(player.isPaused())
                        {
                            player.resume();
                        }else{
                            player.pause(true);
                        }
                    }else if(Objects.equals(intent.getAction(), STOP_INTENT_ACTION))
                    {
                        player.stop();
                    }
                    // Reached after the play/pause or stop branch, since the filter admits no
                    // other actions here, so the row buttons reflect the new player state.
                    updateRemixListUI();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAY_PAUSE_INTENT_ACTION);
        filter.addAction(STOP_INTENT_ACTION);
        filter.addAction(QUIT_INTENT_ACTION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(notificationPlayControlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(notificationPlayControlReceiver, filter);
        }
    }

    /**
     * Records the scroll position before the screen flips, so that ensureListShowing can restore
     * it. Nothing happens when now-playing already shows or the player has no current track.
     */
    private void showNowPlaying()
    {
        RemixDesc currentRemixDesc = player.getCurrentTrack();
        if(!nowPlayingHelper.isShowing() && currentRemixDesc != null)
        {
            savedListPosition = listView.getFirstVisiblePosition();
            nowPlayingHelper.showNowPlaying(currentRemixDesc);
        }
    }

    /**
     * The CSV check and the two lists select one of five outcomes. With an accepted format, the
     * online list is preferred, the offline list is used with a toast when there is no online
     * list, and with neither the exit dialog opens. With an unsupported format only offline
     * remixes can be shown, behind an error dialog, or else the exit dialog opens. The logo
     * background is cleared only in the branches that show a list.
     */
    public void onRemixListsLoaded()
    {
        if(remixListHelper.isCsvVersionAccepted())
        {
            if(remixListHelper.hasOnlineRemixes())
            {
                // Runs before showOnlineRemixList, so whatever the query helper updates from the
                // offline list is already in place when the new adapter is built.
                queryHelper.updateDownloadedTracks(remixListHelper.getOfflineRemixList());
                setListBGEnabled(false);
                showOnlineRemixList(false);
            }else if(remixListHelper.hasOfflineRemixes())
            {
                setListBGEnabled(false); //Make sure background image isn't drawn
                showOfflineRemixList(false);
                Toast.makeText(this, "Network or RKO service unavailable!\nShowing downloaded remixes only.", Toast.LENGTH_LONG).show();
            }else{
                DialogUtils.showExitDialog(this, "No online or offline content available. RKO2Go will exit!");
            }
        }else{ //Wrong or no support for CSV files

            if(remixListHelper.hasOfflineRemixes())
            {
                DialogUtils.showErrorDialog(this, "The RKO database format has been changed."
                        + "Only downloaded offline remixes will be available!"
                        + "\n\nPlease update the RKO2GO client on Google Play to restore online browsing!");
                setListBGEnabled(false); //Make sure background image isn't drawn
                showOfflineRemixList(false);
            }else{ //No offline remixes, format must be wrong
                DialogUtils.showExitDialog(this, "The RKO database format has been changed. Please update the RKO2GO client on Google Play!");
            }
        }

        // The connectivity receiver is registered only after the lists load.
        connectionChangeReceiver.register();


        //Let any dialog fade in first
        new Handler().postDelayed(() -> {
            // One second after loading, a first run shows the welcome tips and marks the first run
            // as done. Otherwise the REMIX_64_INTEGRATION introduction may be shown, and it is
            // marked as shown only from its completion callback, so it is offered again until that
            // callback runs.
            if(rkoPreferences.isFirstRun())
            {
                //Show a welcome dialog with some basic tips:
                DialogUtils.showWelcomeTipsDialog(this);
                rkoPreferences.setFirstRunCommenced();
            }else if(whatsNewManager.shouldShowDialog(this, WhatsNewDialog.REMIX_64_INTEGRATION)) {
                composeHelper.showRemix64IntroductionDialog(() -> {
                    whatsNewManager.markDialogAsShown(this, WhatsNewDialog.REMIX_64_INTEGRATION);
                    // The callback is a Kotlin function type, which must return Unit.
                    return Unit.INSTANCE;
                });
            }

        }, 1000);
    }

    /**
     * Announces the finished download with a toast and adds the remix to the helper's offline list
     * under its local uri. When the offline list is on screen, the adapter re-sorts and re-filters
     * before the page info and bottom-bar total are read back, so those reflect the added remix.
     * Only one view is then redrawn: the now-playing item when it shows, otherwise the list.
     */
    @Override
    public void onTrackDownloaded(RemixDesc remixDesc, String uri)
    {
        Toast.makeText(this, String.format(getString(R.string.download_complete), remixDesc.getTrackTitle()), Toast.LENGTH_LONG).show();
        remixListHelper.addOfflineRemix(remixDesc, uri);

        // Only the offline list gains a row; the online list needs just the redraw below to show
        // the new download state.
        if(isShowingOfflineContent())
        {
            remixListAdapter.reSort();
            remixListAdapter.reApplyFilter();
            paginationManager.setPageInfo(remixListAdapter.getCurrentPageNumber(), remixListAdapter.getMaxPageCount());
            bottomBarHelper.setInfo(false, remixListAdapter.hasFilter(), remixListAdapter.getTotalCount());
        }

        if(nowPlayingHelper.isShowing())
        {
            nowPlayingHelper.updateNowPlayingItem();
        }else{
            remixListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackDownloadAborted(RemixDesc remixDesc, String errorMessage)
    {
        // Clears the flag that downloadTrack set before the download was queued, then redraws the
        // list.
        remixDesc.setDownloading(false);
        remixListAdapter.notifyDataSetChanged();

        // A null message means the download was cancelled, which only gets a toast. Any other
        // message opens a non-cancelable dialog with a single dismiss button.
        if(errorMessage != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Download error!");
            builder.setMessage(errorMessage)
                    .setCancelable(false)
                    .setNegativeButton("Damn it!", (dialog, which) -> dialog.cancel()).setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            Toast.makeText(this, "Cancelled download: " + remixDesc.getTrackTitle(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the UI thread because it is also called from the notification receiver and
     * deleteRemix. It redraws either the now-playing item or the list, never both.
     */
    public void updateRemixListUI()
    {
        runOnUiThread(() -> {
            if(nowPlayingHelper.isShowing())
            {
                nowPlayingHelper.updateNowPlayingItem();
            }else{
                remixListAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Reloads through the same path as startup, so onRemixListsLoaded chooses the list again.
     */
    public void refreshTrackList()
    {
        remixListHelper.loadRemixes(this, this::onRemixListsLoaded);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Two separate checks: the list builds its menu from the long-pressed row's info, and the
        // now-playing item uses the remix now-playing shows.
        if(view == listView)
        {
            contextMenuHelper.createContextMenuForList(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
        }

        if (view.getId() == R.id.nowPlayingListItem)
        {
            contextMenuHelper.createContextMenuForItem(menu, nowPlayingHelper.getCurrentRemix());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return contextMenuHelper.onContextItemSelected(item);
    }

    /**
     * Bottom bar gets offline mode, no filter and the full offline count, which matches the fresh,
     * unfiltered adapter that showRemixList builds.
     */
    public void showOfflineRemixList(boolean toast)
    {
        showRemixList(remixListHelper.getOfflineRemixList());
        bottomBarHelper.setInfo(false, false, remixListHelper.getOfflineRemixList().size());
        bottomBarHelper.setIsOnline(false);
        if(toast) Toast.makeText(this, "Showing downloaded remixes", Toast.LENGTH_LONG).show();
    }

    /**
     * Same steps as the offline variant, using the online list and online mode in the bottom bar.
     */
    public void showOnlineRemixList(boolean toast)
    {
        showRemixList(remixListHelper.getOnlineRemixList());
        bottomBarHelper.setInfo(true, false, remixListHelper.getOnlineRemixList().size());
        bottomBarHelper.setIsOnline(true);
        if(toast) Toast.makeText(this, "Showing online remixes", Toast.LENGTH_LONG).show();
    }

    /**
     * Flips back from now-playing first; the list flash is skipped when that flip happened. Each
     * call builds a new adapter ordered by date, so any earlier filter, page or order is
     * discarded. Pagination is then read from the new adapter.
     */
    public void showRemixList(List<RemixDesc> remixes)
    {
        boolean nowplayingShowing = ensureListShowing();

        remixListAdapter = createListAdapter(remixes, R.layout.track_items);
        remixListAdapter.setOrderBy(RemixListAdapter.OrderBy.DATE, false);

        if(!nowplayingShowing)
        {
            remixListHelper.flashList();
        }

        listView.setAdapter(remixListAdapter);

        paginationManager.setPageInfo(remixListAdapter.getCurrentPageNumber(), remixListAdapter.getMaxPageCount());
    }

    /**
     * Wires the six TrackButtonsHandler listeners into a new adapter for the given row layout; the
     * activity's own lists use R.layout.track_items.
     */
    public RemixListAdapter createListAdapter(List<RemixDesc> remixes, int layoutId)
    {
        return new RemixListAdapter(this, layoutId, remixes, playerEventHandler,
                trackButtonsHandler.getPlayButtonListener(),
                trackButtonsHandler.getStopButtonListener(),
                trackButtonsHandler.getPauseButtonListener(),
                trackButtonsHandler.getResumeButtonListener(),
                trackButtonsHandler.getDownloadButtonListener(),
                trackButtonsHandler.getRatingListener()
                );
    }

    /**
     * The bar shows the requested page rather than reading it back. For example, back on page 2
     * calls goToPage(1), which flashes the list, sets page 1, scrolls to the top and shows page 1
     * of the adapter's page count.
     */
    public void goToPage(int page)
    {
        remixListHelper.flashList();
        remixListAdapter.setPage(page);
        scrollListToTop();
        paginationManager.setPageInfo(page, remixListAdapter.getMaxPageCount());
    }

    private void scrollListToTop()
    {
        // Jumps to the first row after any list header, which is the top of the new page or order.
        listView.setSelectionAfterHeaderView();
    }

    public boolean isShowingOfflineContent()
    {
        // This is an identity check on the list reference, not a content comparison. It holds only
        // because showOfflineRemixList passes the helper's own offline list to the adapter. Until
        // the first showRemixList call there is no adapter, and so no offline content showing.
        return remixListAdapter != null && remixListAdapter.getRemixes() == remixListHelper.getOfflineRemixList();
    }

    /**
     * The play logic is wrapped in playRunnable, and it runs only after the permission check has
     * finished and audio focus has been granted. If focus is refused, or there is no AudioManager,
     * the tap has no effect. A remix that has been previewed but not downloaded is not played
     * again: while it is downloading a wait message appears, otherwise a dialog offers to download
     * it.
     */
    public void playRemix(RemixDesc remixDesc)
    {
        Runnable playRunnable = () ->
        {
            if(remixDesc.isPreviewed() && !remixDesc.isDownloaded())
            {
                if(remixDesc.isDownloading())
                {
                    DialogUtils.showMessageDialog(this, "Be patient!",
                            remixDesc.getTrackTitle() + " is currently downloading. Please hang in!",
                            "Right, sorry");
                }else{
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                    dialogBuilder.setTitle("Remix already previewed!");
                    dialogBuilder.setMessage(String.format("Do you want to download %s ?", remixDesc.getTrackTitle()));

                    dialogBuilder.setPositiveButton("Download", (dialog, which) -> {
                        dialog.dismiss();
                        downloadTrack(remixDesc);
                    });

                    dialogBuilder.setNegativeButton("Never mind", (dialog, which) -> dialog.dismiss());

                    dialogBuilder.show();
                }
            }else
            {
                // The event handler is told that a new play follows one already started for the
                // current track, and only then does the player switch tracks.
                if(playerEventHandler.isPlaybackStarted(player.getCurrentTrack()))
                {
                    playerEventHandler.onBridgedPlay();
                }

                player.play(remixDesc);

                // The now-playing screen is moved to the new track only when it currently shows a
                // different remix and the new track could be played.
                if(isNowPlayingScreenShowing() && nowPlayingHelper.getCurrentRemix() != null && player.getCurrentTrack() != null
                    && nowPlayingHelper.getCurrentRemix() != remixDesc)
                {
                    nowPlayingHelper.onNextTrackStarted(player.getCurrentTrack());
                }
            }
        };

        // isDownloaded is passed as isOffline, so the local-media line in the rationale appears
        // only for downloaded tracks.
        checkPlayPermissions(remixDesc.isDownloaded(), () -> {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null)
            {
                // The player itself is registered as the audio focus change listener, on the music
                // stream with a permanent gain request.
                int result = audioManager.requestAudioFocus(player, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    playRunnable.run();
                }
            }
        });
    }

    public boolean isNowPlayingScreenShowing()
    {
        return nowPlayingHelper.isShowing();
    }

    /**
     * Play, download and rating read the RemixDesc from the clicked view's tag, so the adapter
     * must tag each button with its remix. Stop, pause and resume ignore the clicked view and act
     * on whatever track the player holds.
     */
    private class TrackButtonsHandler
    {
        View.OnClickListener playButtonListener = view -> {
            RemixDesc remixDesc = (RemixDesc) view.getTag();
            playRemix(remixDesc);
        };

        View.OnClickListener getPlayButtonListener()
        {
            return playButtonListener;
        }

        View.OnClickListener stopButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                player.stop();
            }
        };

        View.OnClickListener getStopButtonListener()
        {
            return stopButtonListener;
        }

        View.OnClickListener getDownloadButtonListener()
        {
            return downloadButtonListener;
        }

        /**
         * Declared after its getter, but field initializers run at construction, so the getter
         * never sees it unset.
         */
        View.OnClickListener downloadButtonListener = view -> downloadTrack((RemixDesc) view.getTag());

        View.OnClickListener pauseButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                player.pause(true);
            }
        };

        View.OnClickListener getPauseButtonListener()
        {
            return pauseButtonListener;
        }

        View.OnClickListener resumeButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                player.resume();
            }
        };

        View.OnClickListener getResumeButtonListener()
        {
            return resumeButtonListener;
        }

        View.OnClickListener ratingListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                RemixDesc remixDesc = (RemixDesc)view.getTag();
                // The activity itself is passed along with the remix so the compose helper can
                // work with it.
                composeHelper.onListRatingClick(remixDesc, RKOMainActivity.this);
            }
        };

        View.OnClickListener getRatingListener()
        {
            return ratingListener;
        }
    }

    /**
     * After the storage permission, marks the remix as downloading and redraws, then queues the
     * download with DownloadService. The service gets a url made from main_url, download_path and
     * the last path segment of the remix's download url, the decoded name, and the progress
     * handler plus its id. For example, a download url ending in /Some%20Mix.mp3 gives filename
     * Some%20Mix.mp3 and trackName Some Mix.mp3.
     */
    private void downloadTrack(RemixDesc remixDesc)
    {
        checkExternalStoragePermission(() -> {
            remixDesc.setDownloading(true);
            remixListAdapter.notifyDataSetChanged();

            // The null check is extra caution, because onCreate always sets nowPlayingHelper.
            if(nowPlayingHelper != null && nowPlayingHelper.isShowing())
            {
                nowPlayingHelper.updateNowPlayingItem();
            }

            DownloadProgressHandler downloadProgressHandler = new DownloadProgressHandler(this, remixDesc, this);
            // A url without any slash gives lastIndexOf -1, so the substring starts at 0 and the
            // whole url becomes the filename.
            String filename = remixDesc.getDownloadUrl().substring(remixDesc.getDownloadUrl().lastIndexOf("/") + 1);
            String url = getResources().getString(R.string.main_url)
                    + getResources().getString(R.string.download_path) + filename;

            String trackName;

            try
            {
                // URLDecoder also turns '+' into a space. UTF-8 support is required on every Java
                // platform, so the "Unknown" fallback is not expected to be used.
                trackName = URLDecoder.decode(filename, ENCODING_UTF);
            }catch(UnsupportedEncodingException e)
            {
                trackName = "Unknown";
            }

            Intent intent = new Intent(RKOMainActivity.this, DownloadService.class);

            intent.putExtra("url", url);
            intent.putExtra("trackName", trackName);
            intent.putExtra("receiver", downloadProgressHandler);
            intent.putExtra("downloadId", downloadProgressHandler.getId());
            startService(intent);

            Toast.makeText(RKOMainActivity.this, "Adding to download queue:\n"+remixDesc.getTrackTitle(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * A remix that the player currently holds, compared with equals, is stopped before its file is
     * deleted. Success gives a toast and a redraw, while failure shows the local file name in an
     * error dialog. The offline list is refreshed afterwards in either case whenever it is on
     * screen.
     */
    public void deleteRemix(RemixDesc remixDesc)
    {
        RemixDesc currentTrack = player.getCurrentTrack();
        if(currentTrack != null && currentTrack.equals(remixDesc))
            player.stop();

        boolean deleted = RKOMediaStorage.INSTANCE.delete(remixDesc);

        if(deleted)
        {
            Toast.makeText(this, "Remix deleted:\n"+remixDesc.getTrackTitle(), Toast.LENGTH_SHORT).show();
            updateRemixListUI();
        }else{
            DialogUtils.showErrorDialog(this, "Unable to remove remix from file system: " + remixDesc.getLocalFileName());
        }

        if(isShowingOfflineContent())
        {
            // A search's rows are rebuilt without the deleted remix; deleting its only match ends
            // the search.
            if(!remixListAdapter.reApplyFilter()) remixListAdapter.setFilter(null);
            remixListAdapter.notifyDataSetChanged();
            paginationManager.setPageInfo(remixListAdapter.getCurrentPageNumber(), remixListAdapter.getMaxPageCount());
            // Bottom-bar mode stays offline, with filter state and total taken from the adapter
            // after the filter was re-applied or cleared.
            bottomBarHelper.setInfo(false, remixListAdapter.hasFilter(), remixListAdapter.getTotalCount());
        }
    }


    /**
     * Fired whenever the activity goes into background.
     */
    @Override
    protected void onStop()
    {
        // Everything that animates or listens while visible is paused here, and preview
        // information is committed before the activity may be killed in the background.
        super.onStop();

        Log.d(TAG, "onStop invoked! Pausing UI Thread");

        playProgressView.onApplicationPaused();
        spectrumAnalyzerView.onAppPaused();

        // A delayed network-loss check that is already pending is not cleared here; only onDestroy
        // removes it.
        connectionChangeReceiver.unRegister();

        if(nowPlayingHelper.isShowing())
        {
            nowPlayingHelper.stopScroller();
        }

        rkoPreferences.commitPreviewInformation();
    }

    /**
     * Fired whenever the activity returns to the foreground after having been stopped.
     */
    @Override
    protected void onRestart()
    {
        // Mirrors onStop. register takes a fresh network snapshot, so a change that happened while
        // the activity was stopped produces no dialog.
        super.onRestart();
        Log.d(TAG, "onRestart invoked! Resuming UI Thread");
        playProgressView.onApplicationResumed();
        spectrumAnalyzerView.onAppResumed();
        connectionChangeReceiver.register();
        if(nowPlayingHelper.isShowing())
        {
            nowPlayingHelper.startCommentScroller();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Animations and the pending network check stop first, then the event handler and player
        // are torn down. The notification receiver is unregistered before super.onDestroy.
        playProgressView.stopAnimating();
        spectrumAnalyzerView.stopAnimating();
        // A pending network loss check would show its dialog on the destroyed activity.
        connectionChangeReceiver.handler.removeCallbacksAndMessages(null);
        playerEventHandler.onDestroy();
        player.destroy();

        unregisterReceiver(notificationPlayControlReceiver);

        super.onDestroy();
    }


    /**
     * True draws the logo behind the list while it is empty; false removes any background.
     */
    private void setListBGEnabled(boolean enabled)
    {
        if(enabled)
        {
            listView.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_cbm_logo));
        }else{
            listView.setBackgroundDrawable(null);
        }
    }

    /**
     * Builds the search dialog with a query field and an online/downloaded choice. The choice
     * starts on the list now showing, and an option whose list is empty is disabled with a dimmed
     * icon. Either the positive button or any editor action on the field runs onPerformSearch with
     * the text and the online choice. The soft keyboard is requested when the dialog shows and the
     * field takes focus.
     */
    public void promptSearch(String initialQuery)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.search_dialog_title);

        LayoutInflater inflater = getLayoutInflater();
        View searchContainer = inflater.inflate(R.layout.search, null);

        RadioButton onlineSearchOption = (RadioButton) searchContainer.findViewById(R.id.onlineContentOption);
        RadioButton offlineSearchOption = (RadioButton) searchContainer.findViewById(R.id.downloadedContentOption);

        // The two radio buttons are made exclusive by hand: checking one unchecks the other.
        // setChecked fires the listener only when the state actually changes, so the pair settles
        // after one round.
        onlineSearchOption.setOnCheckedChangeListener((buttonView, isChecked) -> offlineSearchOption.setChecked(!isChecked));
        offlineSearchOption.setOnCheckedChangeListener((buttonView, isChecked) -> onlineSearchOption.setChecked(!isChecked));

        if (isShowingOfflineContent())
        {
            offlineSearchOption.setChecked(true);
        } else {
            onlineSearchOption.setChecked(true);
        }

        //Disable selectors based on our available remixes
        offlineSearchOption.setEnabled(remixListHelper.hasOfflineRemixes());
        onlineSearchOption.setEnabled(remixListHelper.hasOnlineRemixes());

        ((ImageView) searchContainer.findViewById(R.id.downloadedContentIcon)).setAlpha(remixListHelper.hasOfflineRemixes() ? 255 : 110);
        ((ImageView) searchContainer.findViewById(R.id.onlineContentIcon)).setAlpha(remixListHelper.hasOnlineRemixes() ? 255 : 110);

        EditText searchField = (EditText) searchContainer.findViewById(R.id.searchField);
        if(initialQuery != null)
        {
            searchField.setText(initialQuery);
        }

        alert.setView(searchContainer);

        alert.setPositiveButton(getString(R.string.search_dialog_positive_button), (dialog, whichButton) -> {
            onPerformSearch(searchField.getText().toString(), onlineSearchOption.isChecked());
        });

        alert.setNegativeButton(getString(R.string.search_dialog_negative_button), (dialog, whichButton) -> {
        });

        final AlertDialog searchDialog = alert.create();

        searchField.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && searchDialog.getWindow() != null)
            {
                searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // Any editor action, including an Enter key event, dismisses the dialog and searches;
        // returning true consumes it.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            searchDialog.dismiss();
            onPerformSearch(searchField.getText().toString(), onlineSearchOption.isChecked());
            return true;
        });

        searchDialog.setOnShowListener(dialog -> {
            if(searchField.requestFocus())
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchContainer, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        searchDialog.show();
    }

    /**
     * The list is switched only when the chosen mode differs from the one showing, which builds a
     * fresh adapter; the trimmed query is then applied as the filter. For example, with downloads
     * showing, an online search for " acid " shows the online list and filters it by "acid".
     */
    private void onPerformSearch(String query, boolean onlineSearch)
    {
        if (onlineSearch && isShowingOfflineContent())
        {
            showOnlineRemixList(false);

        }
        if (!onlineSearch && !isShowingOfflineContent())
        {
            showOfflineRemixList(false);
        }
        setListFilter(query.trim());
    }

    @Override
    public boolean onSearchRequested()
    {
        // Opens an empty search dialog and reports the request as handled.
        promptSearch(null);
        return true;
    }

    /**
     * The adapter reports whether the filter matched anything. On a match the list flashes, flips
     * back from now-playing if needed, and resets to page 0 at the top, and the bottom bar shows
     * the filter flag. A null filter, as sent by onBackPressed, sets that flag to false. Without a
     * match only an error dialog appears.
     */
    public void setListFilter(String filter)
    {
        boolean hasResults = remixListAdapter.setFilter(filter);
        if (hasResults)
        {
            remixListHelper.flashList();
            ensureListShowing();
            paginationManager.setPageInfo(0, remixListAdapter.getMaxPageCount());
            scrollListToTop();
            //Also display filter info on list info bar
            bottomBarHelper.setInfo(!isShowingOfflineContent(), filter != null, remixListAdapter.getTotalCount());
        } else {
            DialogUtils.showErrorDialog(this, String.format("No search results for '%s'", filter));
        }
    }

    /**
     * The dialog indices 0 to 3 must stay in the same order as orderByItems, both when
     * preselecting the current order and when applying the choice. Choosing an order toasts it,
     * applies it, closes the dialog and refreshes the list position and page info from the
     * adapter.
     */
    public void selectOrderBy()
    {
        final CharSequence[] orderByItems = {
            getString(R.string.order_by_date),
            getString(R.string.order_by_rating),
            getString(R.string.order_by_title),
            getString(R.string.order_by_shuffle)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.order_by_dialog_title));

        // An order outside the four listed leaves -1, which tells setSingleChoiceItems to
        // preselect no item.
        int defaultIndex = -1;

        if (remixListAdapter.getOrderBy() == RemixListAdapter.OrderBy.DATE)
        {
            defaultIndex = 0;
        } else if (remixListAdapter.getOrderBy() == RemixListAdapter.OrderBy.RANKING)
        {
            defaultIndex = 1;
        } else if (remixListAdapter.getOrderBy() == RemixListAdapter.OrderBy.TITLE)
        {
            defaultIndex = 2;
        } else if (remixListAdapter.getOrderBy() == RemixListAdapter.OrderBy.SHUFFLE)
        {
            defaultIndex = 3;
        }

        builder.setSingleChoiceItems(orderByItems, defaultIndex, (orderDialog, which) -> {
            Toast.makeText(getApplicationContext(), getString(R.string.order_by_dialog_title) + " " + orderByItems[which], Toast.LENGTH_SHORT).show();
            switch(which)
            {
                case 0: remixListAdapter.setOrderBy(RemixListAdapter.OrderBy.DATE, false); break;
                case 1: remixListAdapter.setOrderBy(RemixListAdapter.OrderBy.RANKING, false); break;
                case 2: remixListAdapter.setOrderBy(RemixListAdapter.OrderBy.TITLE, false); break;
                case 3: remixListAdapter.setOrderBy(RemixListAdapter.OrderBy.SHUFFLE, false); break;
            }

            orderDialog.dismiss();
            remixListHelper.flashList();
            scrollListToTop();
            paginationManager.setPageInfo(remixListAdapter.getCurrentPageNumber(), remixListAdapter.getMaxPageCount());
        });

        builder.create()
                .show();
    }

    @Override
    public void openOptionsMenu()
    {
        //Pretend to be a large screen while opening the menu on extra large screens
    	boolean isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
        if(isLargeScreen)
        {
            Configuration configuration = getResources().getConfiguration();
            int screenLayout = configuration.screenLayout;

            configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            configuration.screenLayout = screenLayout;
        } else
        {
            super.openOptionsMenu();
        }
    }

    /**
     * Each press undoes one step: it leaves now-playing, then goes back a page, then clears a
     * search, then leaves the offline list for the online one if there is one, and only then calls
     * quit. super.onBackPressed is never called, so finishing happens only through quit.
     */
    @Override
    public void onBackPressed()
    {
        if(ensureListShowing()) return;

        //Return to previous page if possible
        int currentPage = paginationManager.getCurrentPageIndex();
        if(currentPage > 0)
        {
            goToPage(currentPage - 1);
        } else if(remixListAdapter != null && remixListAdapter.hasFilter())
        {	//Remove search filter
            setListFilter(null);
        } else if(isShowingOfflineContent() && remixListHelper.hasOnlineRemixes())
        {	//Switch to online content if offline content is showing.
            showOnlineRemixList(true);
        }else{    //Quit
        	quit();
        }
    }

    /**
     * With a current track, a dialog offers two ways out. The positive button opens the home
     * screen and leaves the activity and its player alive, while the negative button finishes the
     * activity. Without a current track the activity finishes at once.
     */
    public void quit()
    {
        if(player.getCurrentTrack() != null) //An audio track might be playing in background, warn user
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.quit_dialog_title));
            builder.setMessage(getString(R.string.quit_dialog_message));

            builder.setPositiveButton(getString(R.string.quit_dialog_pos_button), (dialog, whichButton) -> {
                dialog.dismiss();

                Intent startMain = new Intent();
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            });

            builder.setNegativeButton(getString(R.string.quit_dialog_neg_button), (dialog, whichButton) -> {
                dialog.dismiss();
                finish();
            });

            builder.show();
        }else{ // No apps using audio, can be exited without warning
        	finish();
        }
    }

    /**
     * Flipper child 1 is now-playing and child 0 is the list. The return value reports whether a
     * flip happened: onBackPressed stops there, and showRemixList skips its list flash.
     */
    private boolean ensureListShowing()
    {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listFlipper);
        if (flipper.getDisplayedChild() == 1)
        {
            nowPlayingHelper.onNowPlayingInBackground();
            flipper.setDisplayedChild(0);
            //Restore list position

            //Needed when showing item now playing via simple long click
            listView.setSelection(savedListPosition);
            return true;
        }
        return false;
    }

    public RKOPreferences getRKOPreferences()
    {
        return rkoPreferences;
    }

    public RemixListHelper getRemixListHelper()
	{
		return remixListHelper;
	}

	public RemixListAdapter getRemixListAdapter()
	{
		return remixListAdapter;
	}

	public RKOPlayer getPlayer()
	{
		return player;
	}

	public NowPlayingHelper getNowPlayingHelper()
	{
		return nowPlayingHelper;
	}

    public PopupOptionsMenu getPopupOptionsMenu()
    {
        return popupOptionsMenu;
    }

    /**
     * Tracks network availability against a snapshot taken at registration. A regained connection
     * is handled at once. A loss starts a delayed recheck, and only a loss still present at that
     * recheck notifies now-playing and shows a dialog.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver
    {
        private boolean previousState;
        private final String TAG = ConnectionChangeReceiver.class.getSimpleName();
        /**
         * Created with no looper argument while onCreate runs, so it is bound to the main thread,
         * and the delayed check can build dialogs and change the list.
         */
        private final Handler handler = new Handler();
        /**
         * Last dialog this receiver showed, cancelled before a new one appears so that network
         * dialogs do not stack.
         */
        private AlertDialog disconnectDialog;
        private Runnable runnable;

        public void register()
        {
            // Snapshot of availability at registration; broadcasts that report this same state are
            // ignored.
            previousState = NetworkHelper.INSTANCE.isNetworkAvailable();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            registerReceiver(this, filter);
        }

        public void unRegister()
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, as in an onStop before the lists have loaded.
                unregisterReceiver(this);
            }catch(IllegalArgumentException e)
            {
                Log.e(TAG, "Forced to shut down and unregister receiver before registration has occurred");
            }
        }

        private void dismissOldDialog()
        {
            if(disconnectDialog != null && disconnectDialog.isShowing())
            {
                disconnectDialog.cancel();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final boolean hasNetwork = NetworkHelper.INSTANCE.isNetworkAvailable();

            Log.d(TAG, "Network state changed. Has network: " + hasNetwork);

            // previousState turns false only inside the delayed check. A drop and return within
            // ten seconds therefore ends here on the return, and the pending check later finds the
            // network back and does nothing.
            if(hasNetwork == previousState) return; //Don't kick-off twice

            if(runnable != null)
            {
                // A second loss broadcast within the ten seconds gets past the early return, since
                // previousState is still true; removing the pending check here restarts the wait,
                // so only one check is ever pending.
                handler.removeCallbacks(runnable);
            }

            if(hasNetwork)
            {
                dismissOldDialog();
                nowPlayingHelper.onNetworkAvailabilityChanged(true);
                // Only the offline list prompts a message on reconnect; the list is not switched
                // back, and the message points to refresh.
                if (isShowingOfflineContent())
                {
                    disconnectDialog = DialogUtils.showMessageDialog(context, "Network available",
                                    "The network connection has been reestablished. Select 'refresh' from the menu in order to view online content again.",
                                    "Great, thanks!");
                }

                previousState = true;
            }else{
                //There seems to be some delay before we actually detect the network is gone, which is annoying.
                runnable = () -> {
                    //Check availability again
                    final boolean networkAvailable = NetworkHelper.INSTANCE.isNetworkAvailable();
                    // The loss is handled only if the recheck still finds no network. Then
                    // now-playing is told, and with offline remixes a non-cancelable dialog
                    // switches to the offline list once confirmed; otherwise an error dialog
                    // opens.
                    if (!networkAvailable)
                    {
                        nowPlayingHelper.onNetworkAvailabilityChanged(false);

                        dismissOldDialog();

                        if (remixListHelper.hasOfflineRemixes())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RKOMainActivity.this);
                            builder.setCancelable(false);

                            builder.setTitle("Network connection lost!");
                            builder.setMessage("Now switching to offline content.");

                            builder.setPositiveButton("Alright!", (dialog, which) -> {
                                dialog.dismiss();
                                showOfflineRemixList(true);
                            });
                            disconnectDialog = builder.show();
                        } else {
                            disconnectDialog = DialogUtils.showErrorDialog(RKOMainActivity.this,
                                                                "The network connection has been lost. You won't be able to play any remixes until the connection has been reestablished!");
                        }

                        // Set only after a confirmed loss, so a recheck that finds the network
                        // back leaves previousState true.
                        previousState = false;
                    }
                };
                // The recheck runs 10000 ms after the loss broadcast unless a later broadcast or
                // onDestroy removes it first.
                handler.postDelayed(runnable, 10000); //Wait 10 secs. before proceeding

            }
        }
    }
}
