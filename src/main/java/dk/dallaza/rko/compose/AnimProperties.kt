package dk.dallaza.rko.compose

import androidx.compose.ui.unit.Dp

/**
 * Duration and delay are plain Ints, presumably milliseconds as passed to animation specs.
 */
private data class AnimProperties(val targetAlpha: Float, val targetOffset: Dp, val duration: Int, val delay: Int)
