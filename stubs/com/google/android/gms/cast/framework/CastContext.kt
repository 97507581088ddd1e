/*
 * Stand-in for the Google Cast framework (play-services-cast-framework is not served here). A
 * Chromecast is a device, so nothing is rebuilt of the real protocol: CastContext reads the
 * OptionsProvider named in the app's manifest, like the real one, and turns the selection of a
 * MediaRouter route of its receiver's category into a CastSession that SessionManager reports.
 * Only the members the app and the CastPlayer stand-in call.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import java.util.WeakHashMap

class CastContext private constructor(context: Context, val castOptions: CastOptions) {
    val sessionManager = SessionManager()

    init {
        val selector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.receiverApplicationId))
            .build()
        MediaRouter.getInstance(context).addCallback(selector, object : MediaRouter.Callback() {
            override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                if (route.matchesSelector(selector)) sessionManager.start(CastSession(CastDevice(route.name)))
            }
            override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                if (route.matchesSelector(selector)) sessionManager.end()
            }
        }, 0)
    }

    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private val shared = WeakHashMap<Context, CastContext>()

        /** One instance per application; throws when the manifest names no OptionsProvider. */
        @JvmStatic
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            return shared.getOrPut(app) {
                val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                val name = info.metaData?.getString(OPTIONS_PROVIDER)
                    ?: throw IllegalStateException("$OPTIONS_PROVIDER ausente no manifesto")
                val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
                CastContext(app, provider.getCastOptions(app))
            }
        }
    }
}

/** The open session, if any, and who wants to hear about it. */
class SessionManager {
    var currentCastSession: CastSession? = null
        private set
    private val listeners = mutableListOf<SessionManagerListener>()

    fun addSessionManagerListener(l: SessionManagerListener) { listeners += l }
    fun removeSessionManagerListener(l: SessionManagerListener) { listeners -= l }

    internal fun start(session: CastSession) {
        end()
        currentCastSession = session
        listeners.toList().forEach { it.onSessionStarted(session) }
    }

    internal fun end() {
        val s = currentCastSession ?: return
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(s) }
    }
}

interface SessionManagerListener {
    fun onSessionStarted(session: CastSession)
    fun onSessionEnded(session: CastSession)
}

class CastSession(val castDevice: CastDevice?)

/** Names the receiver application; the app's manifest points at its implementation. */
interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>?
}

abstract class SessionProvider

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var id = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        fun setReceiverApplicationId(id: String) = apply { this.id = id }
        fun build() = CastOptions(id)
    }
}
