/*
 * Converts RemixDesc objects to and from rows of the remix content provider. Reads use one
 * full-table query decoded by column index. Writes build ContentValues from every RemixDesc field
 * and send them to the collection URI or an item URI, so the provider notifies any observers.
 */
package dk.dallaza.rko.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dk.dallaza.rko.model.RemixDesc;

import java.util.LinkedList;
import java.util.List;

import static dk.dallaza.rko.db.RKOContentProvider.*;

public class RKOQueryHelper {

    private final Context context;

    /**
     * The context supplies the ContentResolver on each call; no resolver is kept.
     */
    public RKOQueryHelper(Context context) {
        this.context = context;
    }

    public List<RemixDesc> getRemixes() {

        List<RemixDesc> retVal = new LinkedList<>();

        Cursor c;
        ContentResolver contentResolver = context.getContentResolver();

        // A null projection and null sort order return every column in table order, sorted by
        // publish date, which is what the COLUMN_ indexes assume.
        c = contentResolver.query(CONTENT_URI, null, null, null, null);

        // A null cursor or an empty table gives an empty list.
        if (c != null && c.moveToFirst()) {
            do {

                long rkoId = c.getLong(COLUMN_RKO_ID);
                int subTune = c.getInt(COLUMN_SUB_TUNE);
                String url = c.getString(COLUMN_DOWNLOAD_URL);
                String title = c.getString(COLUMN_TRACK_TITLE);
                long publishDate = c.getLong(COLUMN_PUBLISH_DATE);
                String arranger = c.getString(COLUMN_ARRANGER);
                String composer = c.getString(COLUMN_COMPOSER);
                String arrangerSite = c.getString(COLUMN_ARRANGER_SITE);
                int rating = c.getInt(COLUMN_RATING);
                int box64ID = c.getInt(COLUMN_BOX64_ID);
                String sidPath = c.getString(COLUMN_SID_PATH);
                String duration = c.getString(COLUMN_DURATION);
                int downloadCount = c.getInt(COLUMN_DOWNLOAD_COUNT);
                int ranking = c.getInt(COLUMN_RANKING);
                String localFileName = c.getString(COLUMN_LOCAL_FILE_NAME);


                RemixDesc rd = new RemixDesc(rkoId, subTune, url, title, publishDate, arranger, composer, arrangerSite, rating, box64ID, sidPath, duration, downloadCount, ranking, localFileName, false);

                // Every stored row counts as downloaded, overriding the false passed to the
                // constructor.
                rd.setDownloaded(true);

                retVal.add(rd);

            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return retVal;
    }

    public void insertRemix(RemixDesc td) {

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(KEY_RKO_ID, td.getRkoId());
        values.put(KEY_SUB_TUNE, td.getSubTune());
        values.put(KEY_DOWNLOAD_URL, td.getDownloadUrl());
        values.put(KEY_TRACK_TITLE, td.getTrackTitle());
        values.put(KEY_PUBLISH_DATE, td.getPublishDate());
        values.put(KEY_ARRANGER, td.getArranger());
        values.put(KEY_COMPOSER, td.getComposer());
        values.put(KEY_ARRANGER_SITE, td.getArrangerSite());
        values.put(KEY_RATING, td.getRating());
        values.put(KEY_BOX64_ID, td.getBox64Id());
        values.put(KEY_SID_PATH, td.getSidPath());
        values.put(KEY_DURATION, td.getDuration());
        values.put(KEY_DOWNLOAD_COUNT, td.getDownloadCount());
        values.put(KEY_RANKING, td.getRanking());
        values.put(KEY_LOCAL_FILE_NAME, td.getLocalFileName());
        // The provider handles this with replace, so a remix whose id already exists overwrites
        // that row instead of failing.
        contentResolver.insert(CONTENT_URI, values);
    }

    public void deleteRemix(RemixDesc rd) {
        // The item URI limits the delete to the row with this id; if no such row exists, nothing
        // is removed and no error is raised.
        context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, rd.getRkoId()), null, null);
    }

    public void clearDatabase() {
        // The collection URI with a null selection removes all rows.
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }

    public void updateDownloadedTracks(List<RemixDesc> downloadedRemixes) {
        ContentResolver contentResolver = context.getContentResolver();
        for (RemixDesc td : downloadedRemixes) {
            // Only remixes flagged as updated are written, each with its own update through its
            // item URI, so each write sends its own change notification.
            if (td.isUpdated()) {
                ContentValues values = new ContentValues();
                values.put(KEY_RKO_ID, td.getRkoId());
                values.put(KEY_SUB_TUNE, td.getSubTune());
                values.put(KEY_DOWNLOAD_URL, td.getDownloadUrl());
                values.put(KEY_TRACK_TITLE, td.getTrackTitle());
                values.put(KEY_PUBLISH_DATE, td.getPublishDate());
                values.put(KEY_ARRANGER, td.getArranger());
                values.put(KEY_COMPOSER, td.getComposer());
                values.put(KEY_ARRANGER_SITE, td.getArrangerSite());
                values.put(KEY_RATING, td.getRating());
                values.put(KEY_BOX64_ID, td.getBox64Id());
                values.put(KEY_SID_PATH, td.getSidPath());
                values.put(KEY_DURATION, td.getDuration());
                values.put(KEY_DOWNLOAD_COUNT, td.getDownloadCount());
                values.put(KEY_RANKING, td.getRanking());
                values.put(KEY_LOCAL_FILE_NAME, td.getLocalFileName());
                // This is an update, not an insert, so an id missing from the table changes
                // nothing.
                contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, td.getRkoId()), values, null, null);
            }
        }
    }
}
