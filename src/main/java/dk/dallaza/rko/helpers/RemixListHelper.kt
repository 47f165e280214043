package dk.dallaza.rko.helpers

import android.app.ProgressDialog
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import dk.dallaza.rko.R
import dk.dallaza.rko.activity.RKOMainActivity
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.RemixLibraryRepository
import dk.dallaza.rko.util.NetworkHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemixListHelper(private val mainActivity: RKOMainActivity) {
    private val remixLibraryRepository = RemixLibraryRepository
    private val listFlashLayer: View
    private var progressDialog: ProgressDialog? = null

    private val flashAnim: Animation

    private var listUpdateJob: Job? = null

    val rkoCsvVersion: String?
        get() = remixLibraryRepository.rkoCsvVersion

    init {
        this.listFlashLayer = mainActivity.findViewById(R.id.listFlashLayer)

        this.flashAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.alpha_flash)
        flashAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                listFlashLayer.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                listFlashLayer.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    fun loadRemixes(activity: RKOMainActivity, runOnDone: Runnable){
        // A load still running calls runOnDone itself; a second one would find nothing new, since
        // the first stores the newest id.
        if (listUpdateJob?.isActive == true) return
        try {
            // don't create a new download thingy if it's already running
            if (!(listUpdateJob?.isActive?:false))
            {
                // Dismissing first keeps only one dialog on screen.
                progressDialog?.dismiss()
                progressDialog = ProgressDialog.show(mainActivity, "Downloading remix database", "Please wait...", true)
            }
        }
        catch (e : Exception){
            //Just don't display the thingy.
        }

        // Tied to the activity lifecycle, so the load stops when the activity is destroyed.
        listUpdateJob = activity.lifecycleScope.launch {
            try {
                try {
                    if (NetworkHelper.isNetworkAvailable()) {
                        remixLibraryRepository.loadRemoteRemixLibrary()
                        // Runs only after a remote load, so new flags come from the freshly fetched
                        // list.
                        markNewRemixes() // propose the new remixes to be new
                    }
                } finally {
                    // Local remixes load even offline or after a failed remote load.
                    remixLibraryRepository.loadLocalRemixLibrary()
                }
            } catch (e: Exception) {
                // Swallowing cancellation would leave the coroutine running past its scope's end.
                if (e is CancellationException) throw e // let the job be cancelled properly
                Toast.makeText(mainActivity, e.message, Toast.LENGTH_LONG).show()
            }
            // Runs after both success and an error toast, so the dialog never stays open once
            // loading ends.
            progressDialog?.dismiss()
            runOnDone.run()
        }
    }

    /**
     * Figure out what the newest synky app RKO ID was when user last
     * opened the list of remixes, then patch it over all remixes that
     * are even newer.
     */
    private fun markNewRemixes()
    {
        val newestInApp:Long        = mainActivity.getRKOPreferences().newestInAppRkoId
        val remoteRemixes           = remixLibraryRepository.remoteRemixes

        //if it's -1 it means the list was never opened, in which case we don't want all remixes to be marked "new"
        if (newestInApp != -1L)
        {
            val total = remoteRemixes.size
            // Walks from the end and stops at the first id not above the stored one; this assumes
            // ids rise along the list. With stored 120 and tail ids 118, 121, 125, only 121 and
            // 125 are marked.
            for (i in total-1 downTo 0)
            {
                val r = remoteRemixes[i]
                //if remoteID of this remix is later than the id from the last time the list was opened, mark it as new
                if (r.rkoId > newestInApp)  r.setIsNew(true)
                else                        break
            }
        }

        //now that isNew has been set we update the pointer to indicate "this is where in the list of remixes we were when last opening the list"
        if (remoteRemixes.isNotEmpty()){
            val rkoPreferences = mainActivity.getRKOPreferences()
            // The last entry is taken as the newest; both the in-app and scanner pointers move to
            // it, so the next load marks only later ids.
            val newNewest = remoteRemixes[remoteRemixes.size-1].rkoId
            rkoPreferences.newestInAppRkoId = newNewest
            rkoPreferences.newestScannerRkoId = newNewest

        }
    }

    fun flashList() {
        listFlashLayer.startAnimation(flashAnim)
    }

    val onlineRemixList: List<RemixDesc>
        get() = remixLibraryRepository.remoteRemixes

    val offlineRemixList: List<RemixDesc>
        get() = remixLibraryRepository.localRemixes

    fun hasOfflineRemixes(): Boolean {
        return remixLibraryRepository.hasLocalRemixes()
    }

    /** A null CSV version counts as accepted, so only a version that is present and different blocks the online list. */
    fun isCsvVersionAccepted(): Boolean
    {
        val csvVersion = rkoCsvVersion
        return csvVersion == null || csvVersion.equals(mainActivity.getString(R.string.csv_version_accept), ignoreCase = true)
    }

    fun hasOnlineRemixes(): Boolean
    {
        return remixLibraryRepository.hasRemoteRemixes() && isCsvVersionAccepted()
    }

    fun addOfflineRemix(track: RemixDesc, localFilePath: String){
        remixLibraryRepository.addLocalRemix(track, localFilePath)
    }
}
