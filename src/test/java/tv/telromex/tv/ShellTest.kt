/*
 * Checks what MainActivity does around the WebView. The tests cover deep links that load in place
 * or are handed on, link clicks routed to other apps, and fullscreen video. They also cover media
 * and back keys with the page's back hook, history restored from saved state, and the schedule of
 * bridge port offers. Each test builds a fresh Page and plays, through the WebView's Robolectric
 * shadow, the calls the real WebView would make.
 */
package tv.telromex.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.InsetsController
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** What MainActivity does around the page. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * The last URL given to loadUrl on the page's WebView.
     */
    private fun Page.loaded() = shadowOf(web).lastLoadedUrl

    @Test
    fun deepLinks() {
        val link = view("https://www.singalong.example/song/42?x=1#a")
        val page = Page(link)
        // The manifest's filter resolves this link to MainActivity alone.
        val handlers = page.activity.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
        assertEquals(listOf(MainActivity::class.java.name), handlers)
        // The link loads as given, with its query and fragment intact.
        assertEquals("https://www.singalong.example/song/42?x=1#a", page.loaded())
        // A new intent to the running activity loads its link in the same WebView, and the escaped
        // space stays as %20.
        page.controller.newIntent(view("https://www.singalong.example/song/7?y=%20#b"))
        assertEquals("https://www.singalong.example/song/7?y=%20#b", page.loaded())
        page.controller.newIntent(view("https://www.singalong.example/pair/AB12"))
        // A pair link is not loaded here: the WebView stays on the previous song.
        assertEquals("https://www.singalong.example/song/7?y=%20#b", page.loaded())
        // Instead it is started as a new activity that carries the same path.
        assertEquals("/pair/AB12", shadowOf(page.activity).nextStartedActivity.data!!.path)
    }

    @Test
    fun tvIgnoresLinks() {
        tvMode()
        // In TV mode the start page loads whatever link started the app.
        assertEquals("https://www.singalong.example/tv", Page(view("https://www.singalong.example/song/42")).loaded())
    }

    /**
     * Builds a main-frame GET with a gesture and returns shouldOverrideUrlLoading's answer: true
     * when the app took the link, false when the WebView loads it.
     */
    private fun Page.request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }.let { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, it) }

    @Test
    fun linkRouting() {
        val page = Page()
        // With checkActivities on, startActivity throws when nothing resolves the intent, which is
        // the case the next request meets.
        shadowOf(page.activity.application).checkActivities(true)
        // With no browser at all, the WebView keeps even a link that would leave.
        assertFalse(page.request("https://elsewhere.example/x"))
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(page.activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            // Adds a handler for https VIEW intents, so a link that leaves the site now has
            // somewhere to go.
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
            })
        }
        assertTrue(page.request("https://elsewhere.example/x"))
        // A link that leaves the site is started with no package, so the system chooses the app.
        assertNull(shadowOf(page.activity).nextStartedActivity.`package`)
        assertTrue(page.request("https://www.singalong.example/pair/AB12"))
        // A pair link goes explicitly to the browser package, so it does not come back to this
        // app.
        assertEquals("org.browser", shadowOf(page.activity).nextStartedActivity.`package`)
        // A song link on the site stays in the WebView and starts nothing.
        assertFalse(page.request("https://www.singalong.example/song/3"))
        assertNull(shadowOf(page.activity).nextStartedActivity)
    }

    @Test
    fun fullscreenVideo() {
        val page = Page()
        val bars = page.activity.window.insetsController as InsetsController
        val video = View(page.activity)
        var hidden = false
        // Showing a custom view puts the video in the WebView's parent and hides the system bars;
        // the callback only flags that it was called.
        shadowOf(page.web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(page.web.parent, video.parent)
        assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
        page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNull(video.parent)
        // Back while the video is shown removes it, calls the callback and shows the bars again.
        assertTrue(hidden)
        assertEquals(WindowInsets.Type.systemBars(), bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
        // That back never went to the page's back hook, since no script was run.
        assertNull(shadowOf(page.web).lastEvaluatedJavascript)
    }

    @Test
    fun keys() {
        val page = Page()
        val web = shadowOf(page.web)
        fun press(code: Int) = page.activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // A media key becomes a synthetic keydown on the document, carrying the key name the page
        // listens for.
        assertEquals("document.dispatchEvent(new KeyboardEvent('keydown',{key:'MediaTrackNext',bubbles:true}))",
            web.lastEvaluatedJavascript)
        // Back: the page may take it; else the history goes back; else the app finishes.
        web.setCanGoBack(true)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__telromexTvBack()"))
        // "true" from the page's hook means the page handled back, so the history is not touched.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        press(KeyEvent.KEYCODE_BACK)
        // "false" with history available steps back once, and the activity keeps running.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.activity.isFinishing)
        web.setCanGoBack(false)
        press(KeyEvent.KEYCODE_BACK)
        // With no history and an answer that is not "true", here "null", the activity finishes.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun savedHistory() {
        val page = Page()
        shadowOf(page.web).pushEntryToHistory("https://www.singalong.example/song/9")
        val saved = Bundle()
        // The saved bundle holds the WebView's history, and a Page built from it restores the
        // newest entry as its URL.
        page.controller.saveInstanceState(saved)
        val again = Page(saved = saved)
        assertEquals("https://www.singalong.example/song/9", again.web.url)
    }

    @Test
    fun bridge() {
        val page = Page()
        page.finishLoad()
        fun ports() = shadowOf(page.web).createdPorts
        // Finishing the load makes the first offer at once.
        assertEquals(1, ports().size)
        Page.later(2)
        // Two seconds on, two more offers have been made, and the first offer's other end has been
        // closed.
        assertEquals(3, ports().size)
        assertTrue((ports()[0][0] as RoboWebMessagePort).isClosed)
        // No answer: thirty offers in all.
        Page.later(60)
        // An unanswered page gets thirty offers in all, and no more however long it waits.
        assertEquals(30, ports().size)
        // A new page gets a fresh budget; its answer ends the offers, and helpers reach it from then on.
        page.finishLoad()
        page.say("{\"op\":\"hello\"}")
        Page.later(5)
        // The new load adds one offer; after the hello, no further offers come.
        assertEquals(31, ports().size)
        val audio = page.activity.getSystemService(AudioManager::class.java)
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        shadowOf(audio).addInputDevice(usb, true)
        // Once greeted, the page is told of a plugged-in device as an inputs message.
        assertTrue(page.of("inputs").last().toString().contains("\"kind\":\"usb\""))
        // Nothing reaches a newly loaded page before it answers.
        page.finishLoad()
        shadowOf(audio).removeInputDevice(usb, true)
        // got reads the newest port, which is still unanswered after this load, so the removal
        // reaches nothing.
        assertEquals(emptyList<String>(), page.got)
        // A page that navigates away is offered nothing more.
        page.web.loadUrl("https://www.singalong.example/song/1")
        Page.later(5)
        // After the navigation the count stays at 32, so the unanswered page gets no further
        // offer.
        assertEquals(32, ports().size)
    }
}
