/*
 * Starts the app as a phone and as a TV. The phone test checks the start URL, the user-agent
 * suffix, the inset padding and the bridge offer. The TV test checks the landscape orientation,
 * the TV URL and user agent, the chosen display mode and that no port is offered. Both tests print
 * the URL and user agent they saw. tvMode switches the UI mode before the Page is built, so
 * MainActivity sees it at creation.
 */
package tv.telromex.tv

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Insets
import android.os.Build
import android.view.Display
import android.view.View
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager

/** The app as a phone and as a TV start it; also what the README's start command prints. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun phone() {
        val page = Page()
        println("phone: ${shadowOf(page.web).lastLoadedUrl} as ${page.web.settings.userAgentString}")
        assertEquals("https://www.singalong.example/", shadowOf(page.web).lastLoadedUrl)
        // The user agent ends with the app marker followed by the device model and display build
        // in parentheses.
        assertTrue(page.web.settings.userAgentString.endsWith(" TelromexTV-App/15 (${Build.MODEL}; ${Build.DISPLAY})"))
        assertEquals("Telromex TV", page.activity.getString(R.string.app_name))
        val root = page.web.parent as View
        // System bar insets turn into padding on the WebView's parent: 24 at the top and 48 at the
        // bottom.
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(listOf(0, 24, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        page.finishLoad()
        // On a phone, the finished load leads to a bridge port offer.
        assertTrue(page.port != null)
    }

    @Test
    fun tv() {
        tvMode()
        val active = ShadowDisplay.getDefaultDisplay().mode
        val w = active.physicalWidth; val h = active.physicalHeight
        // Offers the active mode at 24 Hz and modes 50, 60 and 120 at the same size, plus mode 61
        // at 60 Hz that is one pixel wider; the activity is expected to choose mode 60.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(active.modeId, w, h, 24f), Display.Mode(50, w, h, 50f), Display.Mode(60, w, h, 60f),
            Display.Mode(120, w, h, 120f), Display.Mode(61, w + 1, h, 60f))
        val page = Page()
        println("tv: ${shadowOf(page.web).lastLoadedUrl} as ${page.web.settings.userAgentString}")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.requestedOrientation)
        assertEquals("https://www.singalong.example/tv", shadowOf(page.web).lastLoadedUrl)
        assertTrue(page.web.settings.userAgentString.contains(" TelromexTV-TV/15 ("))
        assertEquals(60, page.activity.window.attributes.preferredDisplayModeId)
        page.finishLoad()
        // On a TV, no bridge port is offered even after the page loads.
        assertNull(page.port)
    }
}

/** Puts the device in the television UI mode before the app starts. */
fun tvMode() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
