/*
 * Hosts the site in a fullscreen WebView and, on phones and tablets only, links the page to native
 * helper objects over a message port. onCreate picks TV or app mode, builds the helpers with a
 * shared toPage sender, sets up the WebView clients and loads a deep link, a restored history or
 * the start page. Once a page finishes loading, offerPort offers a fresh port once a second until
 * the page answers. That first answer sets greeted, which lets queued toPage messages through. The
 * lifecycle callbacks stop, flush and release the helpers, cookies and WebView in turn.
 */
package tv.telromex.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/** A fullscreen WebView on the site, a WebMessagePort bridge to the native
 *  helpers (mic, discovery, media controls, cast, network probe) and CdpExport. */
@Suppress("DEPRECATION")
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var chrome: WebChromeClient
    /**
     * The view WebChromeClient hands over for fullscreen video; non-null also means system bars
     * stay hidden and back closes it first.
     */
    private var fullscreen: View? = null
    /** The callback that came with [fullscreen]; back calls it so the page leaves fullscreen too. */
    private var fullscreenDone: WebChromeClient.CustomViewCallback? = null
    /**
     * Only the newest port is kept; messages from any older one are dropped in its callback.
     */
    private var port: WebMessagePort? = null
    /**
     * False until the page sends anything on the current port; reset on every finished page so
     * helpers never post to a stale page.
     */
    private var greeted = false
    private var tvMode = true
    /**
     * Created only in app mode, so a non-null mic is also what turns on the port bridge in
     * onPageFinished.
     */
    private var mic: NativeMic? = null
    private var discovery: Discovery? = null
    private var media: MediaControls? = null
    private var cast: CastSender? = null
    private var probe: NetProbe? = null
    /**
     * Every helper message and every port retry is posted here, so port, greeted and the WebView
     * are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tvMode = isTv()

        root = FrameLayout(this)
        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)

        if (tvMode) {
            // TV: landscape, no native bridge.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            preferSmoothestMode()
        } else {
            // Phone/tablet: respect system insets (cutouts and bars overlay the page).
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            root.setBackgroundColor(Color.BLACK)
            root.setOnApplyWindowInsetsListener { v, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val b = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars() or
                            android.view.WindowInsets.Type.displayCutout()
                    )
                    v.setPadding(b.left, b.top, b.right, b.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    v.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                    )
                }
                // Insets are returned unconsumed, so child views still see them after the padding
                // is applied.
                insets
            }
            // Helpers may call this from any thread; before the page has greeted, the message is
            // dropped rather than queued.
            fun toPage(json: String) = main.post {
                if (greeted) {
                    try {
                        port?.postMessage(WebMessage(json))
                    } catch (t: Throwable) {
                        Log.w("TelromexTV", "to the page: $t")
                    }
                }
            }
            mic = NativeMic(this, ::toPage)
            discovery = Discovery(this, ::toPage)
            media = MediaControls(this, ::toPage)
            cast = CastSender(this, ::toPage)
            probe = NetProbe(this, ::toPage)
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Identify: shell family + version plus the system build.
            val os = Regex("[();]").replace(Build.DISPLAY, " ").trim()
            val app = if (tvMode) "TelromexTV-TV" else "TelromexTV-App"
            userAgentString = "$userAgentString $app/15 (${Build.MODEL}; $os)"
        }
        web.webViewClient = object : WebViewClient() {
            // Stop the mic and re-offer the bridge to the new page
            override fun onPageFinished(view: WebView, url: String) {
                CookieManager.getInstance().flush()
                // On a TV mic is null, so no port is offered there.
                mic?.let {
                    it.stop(false)
                    greeted = false
                    // Each load gets a fresh budget of 30 offers, about 30 seconds at one per
                    // second.
                    offerPort(url, PORT_OFFERS)
                }
            }
            // Phone/tablet: links to other hosts and pairing pages leave the
            // app for the real browser; the rest of the site stays in the app.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                // Subframe requests and all TV navigation stay in the WebView.
                if (tvMode || !req.isForMainFrame) return false
                val uri = req.url
                val stays = uri.host == site.host &&
                    uri.path?.startsWith("/pair/") != true
                // If no browser can be started, openInBrowser returns false and the WebView loads
                // the URL itself.
                return if (stays) false else openInBrowser(uri)
            }
        }
        chrome = object : WebChromeClient() {
            // A 1x1 transparent bitmap instead of the default video poster.
            override fun getDefaultVideoPoster(): android.graphics.Bitmap =
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)

            override fun onShowCustomView(view: View, cb: CustomViewCallback) {
                // Any earlier custom view is removed first, so at most one overlay sits above the
                // WebView.
                fullscreen?.let { root.removeView(it) }
                fullscreen = view
                fullscreenDone = cb
                root.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
                updateSystemBars()
            }
            override fun onHideCustomView() {
                fullscreen?.let { root.removeView(it) }
                fullscreen = null
                fullscreenDone = null
                updateSystemBars()
            }
        }
        web.webChromeClient = chrome
        web.requestFocus()
        // Deep links open on our own origin with path, query and fragment kept
        val deeplink = linkOf(intent)
        when {
            deeplink != null -> web.loadUrl(deeplink)
            // A restoreState result that isn't null means the saved history was reloaded, so no
            // start page is loaded over it.
            savedInstanceState == null || web.restoreState(savedInstanceState) == null ->
                web.loadUrl(if (tvMode) "https://www.singalong.example/tv" else "$site/")
        }
        updateSystemBars()
        // Runs in both modes, after the first load has been started.
        CdpExport.start(this, web)
    }

    /** App mode: system bars are hidden in landscape or while a custom
     *  fullscreen view is shown. */
    private fun updateSystemBars() {
        // TV mode never changes the bars; the window keeps its own flags there.
        if (tvMode) return
        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val hideBars = landscape || fullscreen != null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (hideBars) hide(android.view.WindowInsets.Type.systemBars())
                else show(android.view.WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (hideBars)
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            else 0
        }
    }

    // Deep links arriving while the activity runs
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        linkOf(intent)?.let { web.loadUrl(it) }
    }

    /** Phone deep link → the same path, query and fragment on our site.
     *  null if there is no link, on a TV, or if it was handed to the browser
     *  (pairing links). */
    private fun linkOf(intent: Intent?): String? {
        // A missing intent, a non-VIEW action or a missing data URI all give null.
        val data = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return null
        if (tvMode || data.scheme != "https" || data.host != LINK_HOST) return null
        if (data.path?.startsWith("/pair/") == true) {
            openInBrowser(data)
            return null
        }
        // The encoded parts are copied unchanged, so percent escapes are not encoded twice; a link
        // ending in "/song/42?x=1#a" keeps that same path, query and fragment on the site's
        // origin.
        return site.buildUpon()
            .encodedPath(data.encodedPath)
            .encodedQuery(data.encodedQuery)
            .encodedFragment(data.encodedFragment)
            .build().toString()
    }

    /** Hands a URL to the browser instead of the in-app WebView. For our own
     *  host the browser package is named, so the app's link filter is bypassed. */
    private fun openInBrowser(url: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, url)
        // A named package is set only for the site's or link host's own URLs; other hosts use the
        // normal system choice.
        if (url.host == site.host || url.host == LINK_HOST) browserPackage()?.let {
            intent.setPackage(it)
        }
        // startActivity throws when nothing can handle the intent; that case becomes false.
        return runCatching { startActivity(intent) }.isSuccess
    }

    /** The browser the system would pick for an ordinary URL (never the app
     *  itself or the chooser); otherwise the first handler that isn't this app. */
    private fun browserPackage(): String? {
        // A neutral URL is resolved, so the app's own link filter can't win the lookup.
        val neutral = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
        packageManager.resolveActivity(neutral, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
            ?.takeIf { it != "android" && it != packageName }
            ?.let { return it }
        // Falls back to the first handler in the returned order that isn't this app; null if the
        // app is the only one.
        return packageManager.queryIntentActivities(neutral, 0)
            .map { it.activityInfo.packageName }
            .firstOrNull { it != packageName }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) updateSystemBars()
    }

    /**
     * Keeps only scheme and authority, so the "/tv" path is dropped. As a property initializer it
     * is set when the activity is constructed, before onCreate reads it.
     */
    private val site: Uri = Uri.parse("https://www.singalong.example/tv").let { Uri.parse("${it.scheme}://${it.encodedAuthority}") }

    private fun isTv(): Boolean {
        val ui = getSystemService(android.app.UiModeManager::class.java)
        return ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** Offers the page a message port, retrying once a second until the page
     *  answers or the tries run out. */
    private fun offerPort(url: String, left: Int) {
        if (greeted || left <= 0) return
        // A late retry for a page that has since navigated stops the chain for the old URL.
        if (web.url != url) return // page changed meanwhile
        val uri = Uri.parse(url)
        if (uri.scheme != site.scheme || uri.encodedAuthority != site.encodedAuthority) return // never the wrong origin
        // Each retry replaces the previous port, so the page only ever holds one live channel from
        // this activity.
        port?.close()
        val channel = web.createWebMessageChannel()
        channel[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(p: WebMessagePort, message: WebMessage) {
                // A reply arriving on a port that has since been replaced is ignored and doesn't
                // set greeted.
                if (p !== port) return
                greeted = true
                // Every helper receives every message, so each one has to ignore messages that
                // aren't meant for it.
                message.data?.let {
                    mic?.onMessage(it)
                    discovery?.onMessage(it)
                    media?.onMessage(it)
                    cast?.onMessage(it)
                    probe?.onMessage(it)
                }
            }
        })
        port = channel[0]
        // The message is sent only to the site's origin, so a page from another origin never
        // receives the port.
        web.postWebMessage(WebMessage(PORT_HELLO, arrayOf(channel[1])), site)
        main.postDelayed({ offerPort(url, left - 1) }, 1000)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is cancelled, counts as denied.
        if (requestCode == NativeMic.PERMISSION_REQUEST) mic?.onPermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    // Stop capture and probing once the activity leaves the foreground
    override fun onStop() {
        super.onStop()
        // Media controls and cast are left running here; they are released only in onDestroy.
        mic?.stop()
        probe?.stop()
    }

    /** Picks the fastest mode of at most ~60 Hz at the active resolution,
     *  unless it is already the active one. */
    private fun preferSmoothestMode() {
        val display = windowManager.defaultDisplay
        val active = display.mode
        // The 61 Hz limit lets 59.94 and 60 Hz modes through: with 24, 50, 60 and 120 Hz at the
        // active size, 60 is picked.
        val target = display.supportedModes
            .filter {
                it.physicalWidth == active.physicalWidth &&
                    it.physicalHeight == active.physicalHeight &&
                    it.refreshRate <= 61f
            }
            .maxByOrNull { it.refreshRate }
        // Setting the window attributes again is what applies the preferred mode; nothing changes
        // if no mode fits.
        if (target != null && target.modeId != active.modeId) {
            val lp = window.attributes
            lp.preferredDisplayModeId = target.modeId
            window.attributes = lp
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView history goes into the same bundle that restoreState reads in onCreate.
        web.saveState(outState)
    }

    // Keep the cookie jar safe, e.g. if the process is dropped later
    override fun onPause() {
        super.onPause()
        // Cookies are flushed when the page finishes loading and again here, whichever happens
        // first.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        DevUpdate.check(this)
    }

    /** Media keys reach the page as keydown KeyboardEvents; back is handled
     *  below. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val key = MEDIA_KEYS[keyCode]
        if (key != null) {
            // The key name is a fixed map value, so no outside text is put into the script.
            web.evaluateJavascript(
                "document.dispatchEvent(new KeyboardEvent('keydown',{key:'$key',bubbles:true}))", null,
            )
            return true
        }
        // Hardware back button: fullscreen video → page → WebView history → exit
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tells the WebView that the custom view is gone, so the page exits fullscreen, and calls
            // the chrome client directly so the view is removed and the bars are updated.
            if (fullscreen != null) { fullscreenDone?.onCustomViewHidden(); chrome.onHideCustomView(); return true }
            // First ask the page (open modal/panel). Only if the page does not
            // consume it, go back in the WebView; only then exit.
            web.evaluateJavascript("(window.__telromexTvBack && window.__telromexTvBack()) === true") { consumed ->
                if (consumed != "true") {
                    if (web.canGoBack()) web.goBack() else finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Pending retries and helper posts are dropped first so none of them can touch the WebView
        // after it is destroyed.
        main.removeCallbacksAndMessages(null)
        mic?.release()
        media?.release()
        cast?.release()
        port?.close()
        // Detach and destroy the WebView
        root.removeAllViews()
        web.destroy()
        super.onDestroy()
    }

    private companion object {
        const val PORT_HELLO = "telromex-native"
        // Deep links from this host open in the app on a phone
        const val LINK_HOST = "www.singalong.example"
        const val MATCH = -1
        // Hardware keys → KeyboardEvent.key
        val MEDIA_KEYS = mapOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "MediaPlayPause",
            KeyEvent.KEYCODE_MEDIA_PLAY to "MediaPlayPause",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "MediaPlayPause",
            KeyEvent.KEYCODE_MEDIA_NEXT to "MediaTrackNext",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to "MediaTrackPrevious",
        )
        const val PORT_OFFERS = 30 // one offer per second
    }
}
