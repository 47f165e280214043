/*
 * Checks a remote remix library for entries newer than the last one seen and posts a notification
 * about them. scheduleScan enqueues one unique periodic job, and WorkManager then calls doWork.
 * doWork skips the scan while the app is in the foreground; otherwise it loads the remote and
 * local libraries through the repository and hands the remote list to scanForNewRemixes. That
 * method compares each rkoId with newestScannerRkoId, which is kept in preferences between runs,
 * posts the text through ScannerNotificationHelper and stores the newest id so later runs only
 * report newer remixes.
 */
package dk.dallaza.rko.scanner

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dk.dallaza.rko.helpers.RKOPreferences
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.RemixLibraryRepository
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

/**
 * Essentially, this worker loads the remote remix library and the local library,
 * then looks for remote remixes with an id greater than the currently known newest remix
 * and shows a notification about them.
*/
class ScanForNewTracksWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    private val repository = RemixLibraryRepository

    override suspend fun doWork(): Result {
        Log.d(TAG, "Scanner worker invoked")
        // A foreground skip still reports success, so the stored id stays unchanged and the same
        // remixes are reported on a later background run.
        if(isAppInForeground(context)) {
            Log.d(TAG, "App is in foreground, exiting worker.")
            return Result.success()
        }
        // Only IOException is turned into a retry; any other exception leaves doWork uncaught.
        return try {
            repository.loadRemoteRemixLibrary()
            repository.loadLocalRemixLibrary()
            val remoteRemixes = repository.remoteRemixes
            scanForNewRemixes(remoteRemixes)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    private fun scanForNewRemixes(remixes: List<RemixDesc>) {
        val prefs = RKOPreferences.getInstance(context)
        val lastUsedRkoId = prefs.newestScannerRkoId
        if(lastUsedRkoId != -1L) { //-1 means this is the first time the scanner is invoked - then just set the newest id.
            // Get all remixes with rkoId greater than the specified one in the preferences
            // Remixes are sorted by rkoId ascending
            val newRemixes = remixes.reversed().asSequence().filter {
                it.rkoId > lastUsedRkoId
            }.toList()
            if (newRemixes.isNotEmpty()) {
                val notificationTitle = if(newRemixes.size > 1)
                        "${newRemixes.size} new C64 remixes available!"
                    else "${newRemixes.size} new C64 remix available!"
                // Only the first MAX_TEASER_REMIX_COUNT remixes are named; with 5 new remixes, 3
                // are named and the other 2 are counted below.
                val remixMentions = newRemixes.take(MAX_TEASER_REMIX_COUNT).map { """"${it.trackTitle}" by ${it.arranger}""" }
                val teasers = remixMentions.dropLast(1).joinToString(", ")
                val lastTeaser = remixMentions.takeLast(1).joinToString()
                // With three named remixes this gives "A", "B" & "C"; with a single one the last
                // teaser is used alone.
                val sentencedTeasers = if(remixMentions.size > 1) {
                    "$teasers & $lastTeaser"
                } else lastTeaser
                var notificationText = sentencedTeasers
                // For 5 new remixes and 3 mentions this appends " [2 more]..."; when every remix
                // is named the text just ends with a period.
                if (newRemixes.size > remixMentions.size) {
                    notificationText += " [${newRemixes.size - remixMentions.size} more]..."
                } else notificationText += "."
                ScannerNotificationHelper(context).showNotification(notificationTitle, notificationText)
                // The stored id advances only after the notification is posted, so the next run
                // reports only remixes added after this one.
                prefs.newestScannerRkoId = newRemixes.first().rkoId
            } else Log.d(TAG, "No new remixes found")
            Log.d(TAG, "No previous record of newest remix.")
        } else prefs.newestScannerRkoId = remixes.last().rkoId
    }

    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as not in the foreground, so the scan goes ahead.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for(processInfo in runningAppProcesses) {
            // Only a process whose name equals the package name counts, so other processes of the
            // app are not matched.
            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                processInfo.processName == packageName) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "NewTracksScanWorker"
        private const val WORK_NAME = "DailyScanForNewRemixes"
        private const val MAX_TEASER_REMIX_COUNT = 3

        @JvmStatic
        fun scheduleScan(context: Context) {
            // A stored value of "0" gives a daily scan; any other value, including an unexpected
            // one, gives a weekly scan.
            val interval = RKOPreferences.getInstance(context).newTrackScanFrequency.let {
                when(it) {
                    "0" -> 1
                    else -> 7 //Weekly
                }.toDuration(DurationUnit.DAYS)
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequest.Builder(ScanForNewTracksWorker::class.java, interval.toJavaDuration())
                .setConstraints(constraints)
                .build()

            // The UPDATE policy keeps a single job under WORK_NAME and applies the new interval to
            // it instead of adding a second job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE, request
            )
        }

        @JvmStatic
        fun cancelScan(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        @JvmStatic
        fun triggerWorkerImmediatelyForTest(context: Context) {
            // This one-time request has no network constraint, so it can run offline and then
            // retry on IOException.
            val request = OneTimeWorkRequest.Builder(ScanForNewTracksWorker::class.java)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
