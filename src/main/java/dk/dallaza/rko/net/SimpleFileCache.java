/*
 * Keeps one byte blob in the app's cache directory under a given file name, with its last write
 * time and maximum age stored in default shared preferences under keys ending in that file name.
 * write stores the bytes and stamps the time, isExpired compares that stamp with the age,
 * invalidate clears the stamp without touching the file, and read returns the bytes.
 */
package dk.dallaza.rko.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Small file cache helper class
 */
public class SimpleFileCache {
    public static final String PREFS_KEY_CACHE_LAST_WRITE_PREFIX = "cache-last-update";
    public static final String PREFS_KEY_CACHE_MAX_AGE_PREFIX = "cache-max-age";

    private final String fileName;
    private final Context context;
    private int maxAgeSecs;

    public SimpleFileCache(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset age reads as 0, so the cache counts as expired as soon as the clock passes its
        // write time.
        maxAgeSecs = sharedPreferences.getInt(PREFS_KEY_CACHE_MAX_AGE_PREFIX + this.fileName, 0);
    }

    public void setMaxAge(int maxAgeSecs) {
        this.maxAgeSecs = maxAgeSecs;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_CACHE_MAX_AGE_PREFIX + this.fileName, this.maxAgeSecs).commit();
    }

    public void invalidate() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(PREFS_KEY_CACHE_LAST_WRITE_PREFIX + fileName, 0).commit();
    }

    /**
     * A missing stamp reads as 0, so never-written or invalidated caches are expired; age 3600
     * with a write at t expires after t + 3,600,000 ms. The long literal keeps the product from
     * overflowing int.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > getLastCacheWrite() + this.maxAgeSecs * 1000L;
    }

    public void write(byte[] bytes) throws IOException {
        File file = new File(context.getCacheDir(), fileName);
        FileUtils.writeByteArrayToFile(file, bytes);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stamp is written only after the file, so a failed write keeps the old stamp; commit
        // saves it synchronously.
        sharedPreferences.edit().putLong(PREFS_KEY_CACHE_LAST_WRITE_PREFIX + fileName, System.currentTimeMillis()).commit();
    }

    public long getLastCacheWrite() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(PREFS_KEY_CACHE_LAST_WRITE_PREFIX + fileName, 0);
    }

    /**
     * Throws IOException when the file is missing, even if the stamp still looks fresh.
     */
    public byte[] read() throws IOException {
        File file = new File(context.getCacheDir(), fileName);
        return FileUtils.readFileToByteArray(file);
    }
}
