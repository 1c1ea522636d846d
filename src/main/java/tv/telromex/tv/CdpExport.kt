/*
 * Offers Java callers a static start entry taking an activity and a web view.
 */
package tv.telromex.tv

import android.app.Activity
import android.webkit.WebView
import kotlin.jvm.JvmStatic

/** Devtools export hook; does nothing in this build. */
object CdpExport {
    @JvmStatic
    fun start(activity: Activity, web: WebView) {
    }
}
