/*
 * Shows the dialogs of a file migration: a yes/no confirmation, a not-enough-space error, a
 * horizontal progress bar, and a success or failure message. Each suspend method builds its dialog
 * on the main dispatcher, then suspends on a CompletableDeferred that a button or cancel callback
 * completes, so the caller resumes only after the user acts. The progress dialog lives in a
 * lateinit field, so openProgressDialog must run before onProgressUpdate or dismissProgressDialog,
 * or they throw. The non-suspend methods do not switch threads and run on whatever thread calls
 * them.
 */
package dk.dallaza.rko.view

import android.app.ProgressDialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import dk.dallaza.rko.R
import dk.dallaza.rko.util.DialogUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RkoFileMigrationViewImpl(val context: Context) : RkoFileMigrationView {


  /**
   * Set by each openProgressDialog call, which replaces any earlier reference. Read by the update
   * and dismiss methods.
   */
  private lateinit var progressDialog: ProgressDialog

  override suspend fun showMigrationConfirmationDialog(): Boolean {
    val deferred = CompletableDeferred<Boolean>()
  
    withContext(Dispatchers.Main) {
      AlertDialog.Builder(context)
        .setTitle(R.string.prefs_dialog_move_files_title)
        .setMessage(R.string.prefs_dialog_move_files_message)
        .setPositiveButton(R.string.prefs_dialog_move_files_positive_button) { dialog, _ ->
          dialog.dismiss()
          deferred.complete(true)
        }
        .setNegativeButton(R.string.prefs_dialog_move_files_negative_button) { dialog, _ ->
          dialog.dismiss()
          deferred.complete(false)
        }
        // Back or a tap outside cancels the dialog, which answers no as the negative button does.
        .setOnCancelListener { deferred.complete(false) }
        .show()
    }
  
    // Suspends until a button or a cancel completes the deferred.
    return deferred.await()
  }
  
  override fun showNotEnoughSpaceDialog() {
    DialogUtils.showErrorDialog(context, context.getString(R.string.file_move_dialog_not_enough_space))
  }
  
  override fun openProgressDialog(libraryFileCount: Int) {
    progressDialog = ProgressDialog(context).apply {
      isIndeterminate = false
      // Back cannot close the bar while files are still being moved.
      setCancelable(false)
      setMessage(context.getString(R.string.file_move_dialog_message))
      setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
      // Progress is measured against this count. For example, with max 200, a progress of 50 fills
      // a quarter of the bar.
      max = libraryFileCount
      show()
    }
  }
  
  override fun onProgressUpdate(progress: Int) {
    progressDialog.progress = progress
  }
  
  override fun dismissProgressDialog() {
    progressDialog.dismiss()
  }
  
  override suspend fun showMigrationSuccessDialog(totalMovedFiles: Int, totalMovedBytes: Long) {
    val deferred = CompletableDeferred<Unit>()
  
    withContext(Dispatchers.Main) {
      val title = context.getString(R.string.file_move_dialog_success_title)
      // Bytes are shown as whole mebibytes by integer division: 5,767,168 / 1024 / 1024 = 5, and
      // any total under 1 MiB shows as 0.
      val message = context.getString(R.string.file_move_dialog_success_message, totalMovedFiles, totalMovedBytes / 1024 / 1024)
      val buttonText = context.getString(R.string.file_move_dialog_success_button)
  
      DialogUtils.showMessageDialog(context, title, message, buttonText) {
        deferred.complete(Unit)
      }
    }
  
    // Only the dialog's callback completes this, so the method returns after the user closes the
    // message.
    deferred.await()
  }
  
  override suspend fun showMigrationFailureDialog(someMoved: Boolean) {
    val deferred = CompletableDeferred<Unit>()
  
    withContext(Dispatchers.Main) {
      // The someMoved flag picks the message about partly moved files, not the one saying none
      // were moved.
      val message = context.getString(if (someMoved) R.string.file_move_dialog_failed_message_some else R.string.file_move_dialog_failed_message_none)
      DialogUtils.showErrorDialog(context, message) {
        deferred.complete(Unit)
      }
    }
  
    deferred.await()
  }

}
