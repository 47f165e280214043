package dk.dallaza.rko.helpers

import android.content.Context
import android.content.SharedPreferences
import dk.dallaza.rko.BuildConfig

object WhatsNewManager {
    private const val PREFS_NAME = "whats_new_prefs"
    private const val SHOWN_PREFIX = "dialog_shown_"
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Check if a dialog has been shown before.
     * Check if current version is beyond introducing version of the dialog
     */
    fun shouldShowDialog(context: Context, dialog: WhatsNewDialog): Boolean {
        val prefs = getSharedPreferences(context)
        // The key comes from the enum name, so renaming a constant makes an already shown dialog
        // appear again.
        val alreadyShown = prefs.getBoolean(SHOWN_PREFIX + dialog.name, false)
        return !alreadyShown && BuildConfig.VERSION_CODE >= dialog.introducedInVersion
    }

    /**
     * Mark a dialog as shown
     */
    fun markDialogAsShown(context: Context, dialog: WhatsNewDialog) {
        val prefs = getSharedPreferences(context)
        // apply writes asynchronously; a check right after still sees true, because the in-memory
        // preferences update at once.
        prefs.edit().putBoolean(SHOWN_PREFIX + dialog.name, true).apply()
    }
}
