/*
 * STAND-IN for androidx.mediarouter, which is served only as AARs that this build cannot link:
 * only the members that CastSender and the Cast stand-in call. The router holds the default route;
 * a callback that asks for an active scan makes it find one stand-in TV receiver on the network.
 */
package androidx.mediarouter.media

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import com.google.android.gms.cast.CastDevice

class MediaRouteSelector private constructor(internal val categories: List<String>) {
    class Builder {
        private val categories = ArrayList<String>()
        fun addControlCategory(category: String) = apply { if (category !in categories) categories.add(category) }
        fun build() = MediaRouteSelector(categories.toList())
    }
}

class MediaRouter private constructor(private val app: Context) {
    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteChanged(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteSelected(router: MediaRouter, route: RouteInfo) {}
    }

    class RouteInfo internal constructor(
        val id: String,
        val name: String,
        val isDefault: Boolean,
        val controlFilters: List<IntentFilter>,
        val extras: Bundle?,
    ) {
        val isEnabled = true

        fun matchesSelector(selector: MediaRouteSelector) =
            selector.categories.any { category -> controlFilters.any { it.hasCategory(category) } }
    }

    private val callbacks = ArrayList<Callback>()
    private val known = arrayListOf(RouteInfo("DEFAULT_ROUTE", "Phone", true, emptyList(), null))
    val routes: List<RouteInfo> get() = known.toList()

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        if (callback !in callbacks) callbacks.add(callback)
        if (flags and CALLBACK_FLAG_PERFORM_ACTIVE_SCAN == 0 || known.any { !it.isDefault }) return
        // The stand-in TV can run whichever receiver application the scan asks for.
        val filter = IntentFilter().apply { selector.categories.forEach(::addCategory) }
        val device = CastDevice("Stand-in TV", "Stand-in receiver")
        val tv = RouteInfo("stand-in-tv", device.friendlyName, false, listOf(filter), Bundle().also(device::putInBundle))
        known.add(tv)
        callbacks.toList().forEach { it.onRouteAdded(this, tv) }
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun selectRoute(route: RouteInfo) = callbacks.toList().forEach { it.onRouteSelected(this, route) }

    companion object {
        const val CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1
        const val CALLBACK_FLAG_REQUEST_DISCOVERY = 4
        /** One router for each application. */
        private var shared: MediaRouter? = null

        @JvmStatic
        fun getInstance(context: Context): MediaRouter {
            val app = context.applicationContext
            return shared?.takeIf { it.app === app } ?: MediaRouter(app).also { shared = it }
        }
    }
}
