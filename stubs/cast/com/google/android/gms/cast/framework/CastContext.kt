/*
 * STAND-IN for the Cast framework (play-services-cast-framework), which needs Google Play Services
 * on the device and a Cast receiver on the network, neither of which exists here. Only the members
 * that CastSender and CastOptionsProvider call. Like the framework, CastContext finds the app's
 * OptionsProvider through the application meta-data and starts a session when a route that matches
 * its receiver is selected; the stand-in receiver sends every message back on its namespace.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import java.util.UUID

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun build() = CastOptions(receiverApplicationId)
    }
}

abstract class SessionProvider

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T) {}
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class CastSession internal constructor(val castDevice: CastDevice) {
    internal val sessionId = UUID.randomUUID().toString()
    var isConnected = true
        private set
    private val callbacks = HashMap<String, Cast.MessageReceivedCallback>()
    private val main = Handler(Looper.getMainLooper())

    fun setMessageReceivedCallbacks(namespace: String, callback: Cast.MessageReceivedCallback?) {
        if (callback == null) callbacks.remove(namespace) else callbacks[namespace] = callback
    }

    /** The stand-in receiver answers each message with the same text on the same namespace. */
    fun sendMessage(namespace: String, message: String) {
        check(isConnected) { "session ended" }
        main.post { callbacks[namespace]?.onMessageReceived(castDevice, namespace, message) }
    }

    internal fun end() { isConnected = false; callbacks.clear() }
}

class SessionManager internal constructor() {
    private val listeners = ArrayList<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    /**
     * The type argument is ignored. The framework uses it to pass the listener only sessions of
     * that class.
     */
    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, type: Class<CastSession>) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, type: Class<CastSession>) {
        listeners.remove(listener)
    }

    /**
     * The framework connects to the receiver before it reports. Here the start is synchronous and
     * cannot fail, so onSessionStartFailed is never called.
     */
    internal fun start(device: CastDevice) {
        endCurrentSession(true)
        val session = CastSession(device)
        listeners.toList().forEach { it.onSessionStarting(session) }
        currentCastSession = session
        listeners.toList().forEach { it.onSessionStarted(session, session.sessionId) }
    }

    /**
     * stopCasting is ignored. The framework stops the receiver application only when it is true;
     * here the session just ends.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        currentCastSession = null
        session.end()
        listeners.toList().forEach { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor(private val app: Context, options: CastOptions) {
    val sessionManager = SessionManager()
    val mergedSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(options.receiverApplicationId)).build()

    init {
        MediaRouter.getInstance(app).addCallback(mergedSelector, object : MediaRouter.Callback() {
            override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                if (route.matchesSelector(mergedSelector)) CastDevice.getFromBundle(route.extras)?.let(sessionManager::start)
            }
        }, 0)
    }

    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        /** One context for each application, as the framework keeps one for each process. */
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.takeIf { it.app === app }?.let { return it }
            val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val name = meta?.getString(OPTIONS_PROVIDER) ?: throw IllegalStateException("no $OPTIONS_PROVIDER in the manifest")
            val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
            // Only getCastOptions is asked for. The framework also takes the provider's additional
            // session providers, which this stub never requests.
            return CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }
}
