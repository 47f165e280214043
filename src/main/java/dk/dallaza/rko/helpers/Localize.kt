package dk.dallaza.rko.helpers

import android.content.Context

/**
 * Outside the activity, we have no "this" context, that's why we can't have "this.getString(R.str...)" in for example onCreate().
 * This class will store a context on a single place, ready to be used later for pulling out localized text
 */
object Localize {
    /**
     * Any text call before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Run really early in the lifecycle
     */
    fun init(context: Context) {
        // Holding the application context rather than an activity's keeps activities from being
        // retained by this object.
        this.context = context
    }

    fun text(resId: Int): String {
        return context.getString(resId)
    }

    fun text(evaluation: Boolean, trueResId: Int, falseResId: Int): String {
        val resId = if (evaluation) trueResId else falseResId
        return context.getString(resId)
    }
}
