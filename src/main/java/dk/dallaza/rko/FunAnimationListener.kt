/*
 * Adapts Android's AnimationListener to optional lambdas, so callers supply only the callbacks
 * they need. Each override ignores the Animation argument and invokes its matching lambda, doing
 * nothing when that lambda is null.
 */
package dk.dallaza.rko

import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener

/**
 * Simple implementation of Animation.AnimationListener
 * @see AnimationListener
 */
class FunAnimationListener(
    private val onStart: (() -> Unit)? = null,
    private val onEnd: (() -> Unit)? = null,
    private val onRepeat: (() -> Unit)? = null
) : AnimationListener {
    /**
     * @see AnimationListener.onAnimationStart
     */
    override fun onAnimationStart(animation: Animation?) {
        onStart?.invoke()
    }

    /**
     * @see AnimationListener.onAnimationEnd
     */
    override fun onAnimationEnd(animation: Animation?) {
        onEnd?.invoke()
    }

    /**
     * @see AnimationListener.onAnimationRepeat
     */
    override fun onAnimationRepeat(animation: Animation?) {
        // Runs on every repeat, not just the first.
        onRepeat?.invoke()
    }
}
