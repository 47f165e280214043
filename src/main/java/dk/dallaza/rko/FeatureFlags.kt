package dk.dallaza.rko

import androidx.compose.runtime.Composable

/**
 * Runs the given [block] if the [flag] is enabled, otherwise
 * runs the optional [onDisabled] callback.
 */
fun whenFeature(flag: FeatureFlag, onDisabled: (() -> Unit)? = null, block: () -> Unit) {
    if (flag.enabled) {
        block()
    } else {
        // A null onDisabled makes the disabled path a no-op.
        onDisabled?.invoke()
    }
}

/**
 * Runs the given (suspending) [block] if the [flag] is enabled, otherwise
 * runs the optional (non-suspending) [onDisabled] callback.
 */
suspend fun whenFeatureSuspend(flag: FeatureFlag, onDisabled: (() -> Unit)? = null, block: suspend () -> Unit) {
    // block runs in the caller's coroutine, so cancellation and exceptions propagate to the
    // caller.
    if (flag.enabled) {
        block()
    } else {
        onDisabled?.invoke()
    }
}

/**
 * Runs the given composable [block] if the [flag] is enabled, otherwise
 * it runs the optional [onDisabled] callback.
 */
@Composable
fun WhenFeatureCompose(flag: FeatureFlag, onDisabled: (() -> Unit)? = null, block: @Composable () -> Unit) {
    // Flag is a compile-time constant, so the branch never switches between recompositions.
    if (flag.enabled) {
        block()
    } else {
        // onDisabled runs during composition, so it fires again on each recomposition.
        onDisabled?.invoke()
    }
}
