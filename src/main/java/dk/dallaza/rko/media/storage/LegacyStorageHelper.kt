/*
 * Finds the first removable volume among the app's external media directories and exposes its bare
 * root and that root plus the download folder resource, each computed once on first access and
 * null without such a volume.
 */
package dk.dallaza.rko.media.storage

import android.content.Context
import android.os.Environment
import dk.dallaza.rko.R
import java.io.File

class LegacyStorageHelper(
    val context: Context,
) {

    val legacyRemovablePath: String? by lazy {
        val externalPath = getExternalStoragePath()
        if (externalPath != null) {
            externalPath + File.separator + context.getString(R.string.local_path_download_folder)
        } else {
            null
        }
    }

    val legacyRemovablePrefsValue: String? by lazy {
        getExternalStoragePath()
    }

    // First removable external media directory, if any
    private fun getExternalStoragePath(): String? {
        val removableDirs = context.externalMediaDirs
            .filter {
                // isExternalStorageRemovable throws IllegalArgumentException for a path on no
                // known storage device, so such entries count as not removable.
                return@filter try {
                    Environment.isExternalStorageRemovable(it)
                } catch (exception: IllegalArgumentException) {
                    false
                }
            }

        return removableDirs.map { it.absolutePath }.firstOrNull()
    }
}
