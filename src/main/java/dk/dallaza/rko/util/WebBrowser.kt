package dk.dallaza.rko.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens url in the web browser.
 */
fun openWebBrowser(context: Context, url: String) {
  // Throws ActivityNotFoundException when no installed app handles the URL.
  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
