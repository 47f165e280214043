/*
 * Declares feature toggles whose on/off state is fixed in code.
 */
package dk.dallaza.rko

enum class FeatureFlag(val enabled: Boolean) {
    REMIX_64(false),
    VOTE_SCROLLER(false)
}
