/*
 * Offers Chromecast casting: it picks the devices that can receive the stream, filters out URLs
 * the receiver could not reach, and builds the MediaItem to send. castable and castItem are plain
 * helpers for the caller to use before casting. CastPicker runs MediaRouter discovery while its
 * dialog is shown. Picking a route or stopping the cast goes straight to the router, and the
 * dialog is then dismissed.
 */
package app.valtalin.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import app.valtalin.data.epName
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext

/**
 * Cast para um Chromecast na mesma Wi-Fi: descoberta de aparelhos e montagem
 * da mídia a transmitir.
 */

/** Categoria do Default Media Receiver. */
private val castSelector: MediaRouteSelector = MediaRouteSelector.Builder()
    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
    .build()

/** null quando o CastContext não pode ser obtido. */
fun castContext(ctx: Context): CastContext? = runCatching { CastContext.getSharedInstance(ctx) }.getOrNull()

/**
 * Uma url que o Chromecast consegue alcançar em outro aparelho: fica fora
 * qualquer host local do próprio celular.
 */
fun castable(url: String): Boolean {
    // A URL with no host, such as a relative path, gives null and so counts as not castable.
    // runCatching also turns a parse failure into false.
    val host = runCatching { Uri.parse(url).host }.getOrNull() ?: return false
    return host !in setOf("127.0.0.1", "localhost", "10.0.2.2", "::1", "0.0.0.0")
}

/** MediaItem com metadados para transmitir. */
fun castItem(req: PlayReq, url: String): MediaItem {
    // The subtitle is set only for a non-blank label, passed through epName. Artwork is added only
    // when the title has a logo, so both fields can be absent.
    val meta = MediaMetadata.Builder()
        .setTitle(req.title.cleanName)
        .setSubtitle(req.label?.takeIf { it.isNotBlank() }?.let(::epName))
        .apply { req.title.logo?.let { setArtworkUri(Uri.parse(it)) } }
        .build()
    // The MIME type is always VIDEO_MP4, whatever the URL actually serves.
    return MediaItem.Builder()
        .setUri(url)
        .setMimeType(MimeTypes.VIDEO_MP4)
        .setMediaMetadata(meta)
        .build()
}

/** Diálogo para escolher um Chromecast ou parar a transmissão atual. */
@Composable
fun CastPicker(connectedTo: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one router and one route list across recompositions. Because the list is
    // snapshot state, any change to it redraws the dialog.
    val router = remember { MediaRouter.getInstance(context) }
    val routes = remember { mutableStateListOf<MediaRouter.RouteInfo>() }

    // Enquanto o picker está aberto, a descoberta roda e a lista acompanha
    // Chromecasts aparecendo/sumindo.
    DisposableEffect(Unit) {
        // refresh rebuilds the whole list from router.routes instead of patching it, so every
        // callback leaves exactly the current filtered set. Default and Bluetooth routes, disabled
        // routes and routes that don't match the cast selector are dropped.
        fun refresh() {
            routes.clear()
            routes.addAll(router.routes.filter {
                !it.isDefaultOrBluetooth && it.isEnabled && it.matchesSelector(castSelector)
            })
        }
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
        }
        // Active scan makes discovery look for devices while the callback is registered. The
        // callback only hears about routes that match the selector.
        router.addCallback(castSelector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        // Callbacks fire only on later changes, so this first call fills in routes the router
        // already knows.
        refresh()
        // Removing the callback when the dialog leaves composition also ends the active scan it
        // requested.
        onDispose { router.removeCallback(callback) }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(C.raised).padding(vertical = 18.dp),
        ) {
            Text(
                if (connectedTo != null) "Transmitindo para $connectedTo" else "Transmitir para",
                color = C.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
            // While connected, the dialog shows only the stop button; the route list and Cancel
            // are skipped. The button unselects the current route on the router and then closes
            // the dialog.
            if (connectedTo != null) {
                TextButton(
                    onClick = { router.unselect(MediaRouter.UNSELECT_REASON_STOPPED); onDismiss() },
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                ) { Text("Parar transmissão") }
            } else {
                // The spinner row shows only while no matching route has been found. It disappears
                // on the first refresh that returns a route.
                if (routes.isEmpty()) {
                    Row(
                        Modifier.padding(22.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = C.accent, strokeWidth = 2.dp)
                        Text("Procurando Chromecast na mesma rede Wi-Fi…", color = C.ink2, fontSize = 14.sp)
                    }
                }
                // Tapping a row selects that route through MediaRouter and closes the dialog. The
                // caller learns about the connection elsewhere, not from this dialog.
                routes.forEach { route ->
                    Row(
                        Modifier.fillMaxWidth().clickable { route.select(); onDismiss() }
                            .padding(horizontal = 22.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The connected icon marks whichever listed route the router reports as
                        // selected.
                        Icon(
                            if (route.isSelected) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            contentDescription = null, tint = C.accent,
                        )
                        Column {
                            Text(route.name, color = C.ink, fontSize = 16.sp)
                            // A blank or null description shows no second line.
                            route.description?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = C.ink3, fontSize = 13.sp)
                            }
                        }
                    }
                }
                // Cancel only dismisses the dialog; route selection is left unchanged.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End).padding(end = 10.dp)) {
                    Text("Cancelar")
                }
            }
        }
    }
}
