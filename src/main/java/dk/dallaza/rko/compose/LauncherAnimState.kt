package dk.dallaza.rko.compose

private enum class LauncherAnimState {
    /**
     * HIDDEN_FOR_UPDATE separates hiding for a content change from a plain hide.
     */
    VISIBLE, HIDDEN, HIDDEN_FOR_UPDATE
}
