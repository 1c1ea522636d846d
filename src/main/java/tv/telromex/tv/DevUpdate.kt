/*
 * Offers Java callers a static check entry that takes an activity.
 */
package tv.telromex.tv

import android.app.Activity
import kotlin.jvm.JvmStatic

/** Dev update hook; does nothing in this build. */
object DevUpdate {
    @JvmStatic
    fun check(activity: Activity) {
    }
}
