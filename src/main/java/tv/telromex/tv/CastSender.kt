/*
 * Runs Cast commands sent by the page and reports every outcome back as JSON objects whose "t"
 * field names the kind of reply. Commands arrive through onMessage and are run on the main looper.
 * A "cast-hello" must come first, because it creates the CastContext, the media router and the
 * selector that scan and start depend on. Route callbacks and session listener events feed the
 * same tell path as command replies. release detaches both listeners.
 */
package tv.telromex.tv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges the page to a Cast session: device discovery through the media
 * router, starting and stopping sessions, and messages on [CAST_NAMESPACE].
 * Everything goes to the page as JSON through [send]; the page draws its own
 * picker from the names and ids it is given.
 */
class CastSender(private val activity: Activity, private val send: (String) -> Unit) {
    /**
     * onMessage posts every command here, so Cast and router calls always run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null until a hello gets the shared CastContext, and stays null if Cast is unavailable;
     * later hellos then try again.
     */
    private var context: CastContext? = null
    /**
     * Set only when a Cast context exists; while it is null, scan returns early and start does
     * nothing.
     */
    private var router: MediaRouter? = null
    /**
     * Tracks whether the routes callback is registered, so scan never adds or removes it twice.
     */
    private var scanning = false

    // Routes for our receiver app; replaced by the framework's merged selector
    // once Cast is available.
    private var selector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build()

    // Registered only while the page's picker is scanning.
    private val routes = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = tellDevices()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = tellDevices()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = tellDevices()
    }

    /**
     * Registered in hello. Started and resumed sessions are attached; failures and ended sessions
     * report a session with a null name.
     */
    private val sessions = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = attach(session, fresh = true)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = attach(session, fresh = false)
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            // Report the failure and clear the session.
            tell(JSONObject().put("t", "cast-error").put("error", error.toString()))
            // A null name tells the page that no session is active.
            tellSession(null, fresh = false)
        }
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionEnded(session: CastSession, error: Int) = tellSession(null, fresh = false)
        override fun onSessionResuming(session: CastSession, sessionId: String) {}
        override fun onSessionResumeFailed(session: CastSession, error: Int) = tellSession(null, fresh = false)
        override fun onSessionSuspended(session: CastSession, reason: Int) {}
    }

    /**
     * For example, {"op":"cast-scan","on":true} becomes scan(true). Text that is not JSON, or
     * whose op lacks the "cast-" prefix, is dropped before anything is posted. A "cast-" op that
     * matches no branch does nothing.
     */
    fun onMessage(text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val op = m.optString("op")
        if (!op.startsWith("cast-")) return
        // Any exception in a branch, including start's "that TV is gone", becomes a cast-error
        // reply carrying the exception's simple class name.
        main.post {
            runCatching {
                // cast-send passes the message value on as text, so an object is sent as its JSON
                // text and a string as its raw text.
                when (op) {
                    "cast-hello" -> hello()
                    "cast-scan" -> scan(m.optBoolean("on"))
                    "cast-start" -> start(m.optString("id"))
                    "cast-stop" -> context?.sessionManager?.endCurrentSession(true)
                    "cast-send" -> current()?.sendMessage(CAST_NAMESPACE, m.opt("message").toString())
                }
            }.onFailure {
                Log.w("CastSender", "$op: $it")
                tell(JSONObject().put("t", "cast-error").put("error", it.javaClass.simpleName))
            }
        }
    }

    private fun hello() {
        // Setup runs only until a context has been obtained, so the listener is added once.
        if (context == null) {
            // Cast may be unavailable on this device; that is reported, not thrown.
            context = runCatching { CastContext.getSharedInstance(activity) }
                .onFailure { Log.w("CastSender", "no Cast: $it") }.getOrNull()
                ?.also { it.sessionManager?.addSessionManagerListener(sessions, CastSession::class.java) }
            router = context?.let { MediaRouter.getInstance(activity) }
            // Prefer the framework's merged selector when it has one.
            context?.mergedSelector?.let { selector = it }
        }
        // Availability is reported first, and the session state follows it.
        tell(JSONObject().put("t", "cast").put("available", context != null))
        context?.let {
            val session = current()
            // A connected session is attached again so the page learns its name and the message
            // callback is set up.
            if (session != null && session.isConnected) attach(session, fresh = false)
            else tellSession(null, fresh = false)
            // Repeat the device list now that the page is listening.
            if (scanning) tellDevices()
        }
    }

    private fun current(): CastSession? = context?.sessionManager?.currentCastSession

    /**
     * Asking for the state that is already in place only re-sends the device list.
     */
    private fun scan(on: Boolean) {
        val r = router ?: return
        if (on == scanning) { tellDevices(); return }   // nothing changed — just answer
        scanning = on
        // The flags request an active scan with discovery for as long as the picker is open.
        if (on) r.addCallback(selector, routes,
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        else r.removeCallback(routes)
        tellDevices()
    }

    // Enabled, non-default routes that match the selector.
    private fun castRoutes(): List<MediaRouter.RouteInfo> =
        router?.routes.orEmpty().filter {
            // Excluding the default route leaves only routes matching the selector.
            !it.isDefault && it.matchesSelector(selector) && it.isEnabled
        }

    private fun tellDevices() {
        // Log every route the router knows and why it is or isn't offered.
        Log.i("CastSender", "routes: " + (router?.routes
            ?.joinToString { "${it.name}[default=${it.isDefault} enabled=${it.isEnabled} cast=${it.matchesSelector(selector)} ${it.controlFilters.flatMap { f -> (0 until f.countCategories()).map { i -> f.getCategory(i) } }}]" }
            ?: "no router"))
        val arr = JSONArray()
        for (r in castRoutes()) {
            // The CastDevice in the route extras gives the friendly name; otherwise the route name
            // is used, and the model is empty.
            val dev = CastDevice.getFromBundle(r.extras)
            arr.put(JSONObject().put("id", r.id).put("name", dev?.friendlyName ?: r.name)
                .put("model", dev?.modelName ?: ""))
        }
        // For example: {"t":"cast-devices","devices":[{"id":"...","name":"...","model":""}]}.
        tell(JSONObject().put("t", "cast-devices").put("devices", arr))
    }

    /**
     * An unknown id throws here, and onMessage reports it as a cast-error. Once the route is
     * selected, the session outcome arrives through the sessions listener.
     */
    private fun start(id: String) {
        // Re-resolve at pick time — the page's list may be out of date.
        router?.selectRoute(castRoutes().firstOrNull { it.id == id }
            ?: error("that TV is gone"))
    }

    /**
     * fresh is true only when called from onSessionStarted, never from resume or hello.
     */
    private fun attach(session: CastSession, fresh: Boolean) {
        // Messages from the receiver go back to the page, parsed as JSON when possible.
        runCatching {
            // If the callback cannot be set, the failure is only logged, so the session is still
            // reported.
            session.setMessageReceivedCallbacks(CAST_NAMESPACE) { _, _, json ->
                val parsed = runCatching { JSONObject(json) }.getOrNull()
                // The message is sent as a parsed object when the receiver sends JSON object text,
                // and as the raw string otherwise.
                tell(JSONObject().put("t", "cast-msg").put("message", parsed ?: json))
            }
        }.onFailure { Log.w("CastSender", "channel: $it") }
        val name = session.castDevice?.friendlyName ?: "TV"
        tellSession(name, fresh)
    }

    /**
     * For example: {"t":"cast-session","name":null,"fresh":false}.
     */
    private fun tellSession(name: String?, fresh: Boolean) =
        tell(JSONObject().put("t", "cast-session").put("name", name ?: JSONObject.NULL).put("fresh", fresh))

    // Logged as well as sent, for debugging.
    private fun tell(msg: JSONObject) { Log.i("CastSender", msg.toString()); send(msg.toString()) }

    /**
     * Each removal is wrapped separately, so if the first fails the second still runs. The context
     * is kept, so a later hello will not register the listener again.
     */
    fun release() {
        runCatching { router?.removeCallback(routes) }
        runCatching { context?.sessionManager?.removeSessionManagerListener(sessions, CastSession::class.java) }
    }
}
