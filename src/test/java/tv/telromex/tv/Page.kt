/*
 * Plays the web page for the tests: starts MainActivity the way the launcher does, finishes the
 * page load that the WebView would report, answers the offered port and collects what the page got.
 */
package tv.telromex.tv

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort

class Page(intent: Intent? = null, saved: Bundle? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).run { if (saved == null) setup() else setup(saved) }
    val activity: MainActivity = controller.get()
    val web: WebView = ((activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** What the WebView reports once the current URL has loaded. */
    fun finishLoad() {
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        idle()
    }

    /** The page's end of the newest port that the app offered, or null before any offer. */
    val port: RoboWebMessagePort? get() = shadowOf(web).createdPorts.lastOrNull()?.get(1) as RoboWebMessagePort?

    fun say(json: String) {
        port!!.postMessage(WebMessage(json))
        idle()
    }

    /** Every message the page got, in order. */
    val got: List<String> get() { idle(); return port?.receivedMessages.orEmpty() }

    /** The JSON messages of type [t] that the page got. */
    fun of(t: String) = got.filter { it.startsWith("{") }.map(::JSONObject).filter { it.optString("t") == t }

    /**
     * Lets the main looper run until [done] holds, for helpers that answer from their own threads.
     * The device's clock moves with real time meanwhile, as helpers time their work by it.
     */
    fun until(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the page got $got" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets [seconds] pass on the main looper. */
        fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

        /** A phone page that has loaded and greeted the bridge. */
        fun greeted() = Page().apply { finishLoad(); say("{\"op\":\"hello\"}") }
    }
}
