/*
 * Stand-in for androidx.mediarouter (not served here). Discovering a Chromecast needs the device,
 * so this router finds none by itself: it holds the phone's own default route, and a try or a
 * test adds a device route with addRoute. Selecting a route tells every callback, which is how the
 * CastContext stand-in opens its session; unselect goes back to the default route. One router per
 * application. Only the members the app and the Cast stand-ins call, plus addRoute/removeRoute.
 */
package androidx.mediarouter.media

import android.content.Context
import java.util.WeakHashMap

class MediaRouteSelector private constructor(internal val categories: List<String>) {
    class Builder {
        private val categories = mutableListOf<String>()
        fun addControlCategory(category: String) = apply { categories += category }
        fun build() = MediaRouteSelector(categories.toList())
    }
}

class MediaRouter private constructor() {
    private val defaultRoute = RouteInfo(this, "Este aparelho", null, emptyList(), true)
    private val all = mutableListOf(defaultRoute)
    private val callbacks = mutableListOf<Callback>()
    private var selected = defaultRoute

    val routes: List<RouteInfo> get() = all.toList()

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        if (callback !in callbacks) callbacks += callback
    }

    fun removeCallback(callback: Callback) { callbacks -= callback }

    /** Ends the use of the selected route and goes back to the phone's own. */
    fun unselect(reason: Int) = select(defaultRoute)

    /** A device found on the network (added by a try or a test: the stand-in scans nothing). */
    fun addRoute(name: String, description: String?, vararg categories: String): RouteInfo =
        RouteInfo(this, name, description, categories.toList(), false).also { r ->
            all += r
            callbacks.toList().forEach { it.onRouteAdded(this, r) }
        }

    fun removeRoute(route: RouteInfo) {
        if (route.isSelected) select(defaultRoute)
        all -= route
        callbacks.toList().forEach { it.onRouteRemoved(this, route) }
    }

    internal fun select(route: RouteInfo) {
        val old = selected
        if (old === route) return
        selected = route
        callbacks.toList().forEach {
            it.onRouteUnselected(this, old)
            it.onRouteSelected(this, route)
            it.onRouteChanged(this, old)
            it.onRouteChanged(this, route)
        }
    }

    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteChanged(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteSelected(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteUnselected(router: MediaRouter, route: RouteInfo) {}
    }

    class RouteInfo internal constructor(
        private val router: MediaRouter,
        val name: String,
        val description: String?,
        private val categories: List<String>,
        val isDefaultOrBluetooth: Boolean,
    ) {
        val isEnabled: Boolean get() = true
        val isSelected: Boolean get() = router.selected === this
        fun matchesSelector(selector: MediaRouteSelector): Boolean = selector.categories.any { it in categories }
        fun select() = router.select(this)
    }

    companion object {
        const val CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1
        const val UNSELECT_REASON_STOPPED = 2
        private val routers = WeakHashMap<Context, MediaRouter>()

        @JvmStatic
        fun getInstance(context: Context): MediaRouter = routers.getOrPut(context.applicationContext) { MediaRouter() }
    }
}
