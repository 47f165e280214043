/*
 * Declares the dialogs shown while moving files; the suspend methods return only once the user
 * answers or closes the dialog.
 */
package dk.dallaza.rko.view

interface RkoFileMigrationView {
  suspend fun showMigrationConfirmationDialog(): Boolean
  fun showNotEnoughSpaceDialog()
  fun openProgressDialog(libraryFileCount: Int)
  fun onProgressUpdate(progress: Int)
  fun dismissProgressDialog()
  suspend fun showMigrationSuccessDialog(totalMovedFiles: Int, totalMovedBytes: Long)
  suspend fun showMigrationFailureDialog(someMoved: Boolean)
}
