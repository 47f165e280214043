/*
 * Builds the long-press context menu for a remix and carries out the action the user picks. The
 * two public create methods differ only in how they get the remix: from the list adapter by row
 * position, or passed in directly. onContextItemSelected has to look the remix up again, from the
 * Now Playing helper when that screen is showing and from the adapter otherwise. It then switches
 * on the item id to start a search prompt, a YouTube search, a share chooser or a delete.
 */
package dk.dallaza.rko.helpers;

import android.app.SearchManager;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;

import dk.dallaza.rko.R;
import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.model.RemixDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to set up and handle actions for the item long-click context menu.
 */
public class ContextMenuHelper {

    /**
     * Ids 0 to 4 serve as item id, sort order and index into displayNames, so they must stay
     * contiguous from zero and match the order the labels are added.
     */
    private final static int MENU_ID_SEARCH_ARRANGER = 0;
    private final static int MENU_ID_SEARCH_COMPOSER = 1;
    private final static int MENU_ID_SEARCH_SID_NAME = 2;
    private final static int MENU_ID_YOUTUBE_SEARCH = 3;
    private final static int MENU_ID_SHARE = 4;
    private final static int MENU_ID_DELETE = 5;

    private final RKOMainActivity mainActivity;

    public ContextMenuHelper( RKOMainActivity mainActivity ) {
        this.mainActivity = mainActivity;
    }

    public void createContextMenuForList( ContextMenu menu, AdapterView.AdapterContextMenuInfo info ) {
        // info.position is the adapter position of the long-pressed row, and the adapter returns
        // the RemixDesc shown there.
        createContextMenuForRemix(menu, mainActivity.getRemixListAdapter().getItem(info.position));
    }

    public void createContextMenuForItem( ContextMenu menu, RemixDesc desc ) {
        createContextMenuForRemix(menu, desc);
    }

    private void createContextMenuForRemix( ContextMenu menu, RemixDesc remix ) {

        menu.setHeaderTitle( remix.getTrackTitle() );

        List<String> displayNames = new ArrayList<>();
        // Each format string takes one value, so the arranger label is filled with getArranger(),
        // the next with getComposer(), and the third with the SID display name.
        displayNames.add( String.format( mainActivity.getString( R.string.context_menu_arranger_search ), remix.getArranger() ) );
        displayNames.add( String.format( mainActivity.getString( R.string.context_menu_composer_search ), remix.getComposer() ) );
        displayNames.add( String.format( mainActivity.getString( R.string.context_menu_title_search ), remix.getSidSimpleDisplayName() ) );
        displayNames.add( mainActivity.getString( R.string.context_menu_youtube_search ) );
        displayNames.add( mainActivity.getString( R.string.context_menu_share ) );

        // Search and share entries share group 1; delete stays in the default group.
        menu.add(1, MENU_ID_SEARCH_ARRANGER, MENU_ID_SEARCH_ARRANGER, displayNames.get(MENU_ID_SEARCH_ARRANGER));
        menu.add(1, MENU_ID_SEARCH_COMPOSER, MENU_ID_SEARCH_COMPOSER, displayNames.get(MENU_ID_SEARCH_COMPOSER));
        menu.add(1, MENU_ID_SEARCH_SID_NAME, MENU_ID_SEARCH_SID_NAME, displayNames.get(MENU_ID_SEARCH_SID_NAME));
        menu.add(1, MENU_ID_YOUTUBE_SEARCH, MENU_ID_YOUTUBE_SEARCH, displayNames.get(MENU_ID_YOUTUBE_SEARCH));
        menu.add(1, MENU_ID_SHARE, MENU_ID_SHARE, displayNames.get(MENU_ID_SHARE));

        // Delete only appears for downloaded remixes, so MENU_ID_DELETE can only come back from
        // this menu for a remix that has a local file.
        if( remix.isDownloaded() ) {
            menu.add( Menu.NONE, MENU_ID_DELETE, MENU_ID_DELETE, mainActivity.getString( R.string.context_menu_delete ) );
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        // The cast is done up front, but info is only read in the list branch below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        RemixDesc remix;
        if( mainActivity.isNowPlayingScreenShowing() ) {
            // Handle button presses on Now Playing screens. When we hit the Now Playing screen, the
            // list adapter is no longer present, so we need to handle this differently.
            remix = mainActivity.getNowPlayingHelper().getCurrentRemix();
        } else {
            // This lookup assumes the list has not changed between opening the menu and picking an
            // item, since the same position is resolved again.
            remix = mainActivity.getRemixListAdapter().getItem( info.position );
        }

        // Now we know who the remix in question is, so let's do something based on the selection.
        switch(item.getItemId()) {
            // The three search cases pass a single field of the remix to the activity's search
            // prompt and report the selection as handled.
            case MENU_ID_SEARCH_ARRANGER:
                mainActivity.promptSearch( remix.getArranger() );
                return true;
            case MENU_ID_SEARCH_COMPOSER:
                mainActivity.promptSearch( remix.getComposer() );
                return true;
            case MENU_ID_SEARCH_SID_NAME:
                mainActivity.promptSearch( remix.getSidSimpleDisplayName() );
                return true;
            case MENU_ID_YOUTUBE_SEARCH:
            {
                // Stop music so we don't end up playing both this and something from YouTube at the same time.
                if( mainActivity.getPlayer().getCurrentTrack() != null ) {
                    mainActivity.getPlayer().stop();
                }

                // The search goes only to the YouTube package, with the configured keywords, a
                // space and the SID display name as the query.
                Intent showYouTubeIntent = new Intent(Intent.ACTION_SEARCH);
                showYouTubeIntent.setPackage( "com.google.android.youtube" );
                showYouTubeIntent.putExtra(SearchManager.QUERY, mainActivity.getString(R.string.youtube_search_keywords) + " " + remix.getSidSimpleDisplayName() );
                showYouTubeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // startActivity throws when no installed activity matches the intent, which is
                // caught here; the selection still counts as handled after the toast.
                try {
                    mainActivity.startActivity(showYouTubeIntent);
                } catch( Exception e ) {

                    // If the intent fails due to exception, it is usually because the YouTube app is not installed.
                    Toast.makeText( mainActivity, "Unable to start YouTube app!", Toast.LENGTH_LONG ).show();
                }

                return true;
            }
            case MENU_ID_SHARE:
            {
                // share_title is formatted with the track title and then the arranger, and the
                // result becomes the subject, while the download URL is sent as the text.
                String dialogTitle = mainActivity.getString(R.string.share_title, remix.getTrackTitle(), remix.getArranger() );

                Intent sendIntent = new Intent()
                                        .setAction(Intent.ACTION_SEND)
                                        .setType( "text/plain" )
                                        .putExtra( Intent.EXTRA_SUBJECT, dialogTitle)
                                        .putExtra( Intent.EXTRA_TEXT, remix.getDownloadUrl() );

                // Wrapping the intent in a chooser lets the user pick which app receives the link
                // every time.
                mainActivity.startActivity(Intent.createChooser(sendIntent, "Share link!"));
                return true;
            }
            case MENU_ID_DELETE:
            {
                mainActivity.deleteRemix(remix);
                return true;
            }
        }

        // Ids this helper did not add fall through to false, so the caller can pass them on to
        // other handlers.
        return false;
    }
}
