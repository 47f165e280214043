package dk.dallaza.rko.helpers

/*
* Edit this enum to add a version of the WhatsNewDialog.
* call markDialog.... on mainActivity when it displays, so it doesn't show on every startup
* call "shouldShowDialog..." to see if you actually need to display it.
 */
enum class WhatsNewDialog(val introducedInVersion: Int) {
    /**
     * Shown only when the build version is at least this value; WhatsNewManager compares against
     * 200000004, so it stays hidden.
     */
    REMIX_64_INTEGRATION(300000000) // set to a future version to suppress the dialog
}
