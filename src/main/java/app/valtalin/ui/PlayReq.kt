/*
 * Describes one playback request, and display derives its on-screen title.
 */
package app.valtalin.ui

import app.valtalin.data.Episode
import app.valtalin.data.Item
import app.valtalin.data.epName

/** Um pedido de reprodução: título, endereço, rótulo do episódio, posição inicial e próximo episódio. */
data class PlayReq(val title: Item, val address: String, val label: String?, val start: Double, val next: Episode? = null) {
    /**
     * A null or blank label shows cleanName alone; otherwise cleanName, " · " and epName(label)
     * are joined.
     */
    val display get() = if (label.isNullOrBlank()) title.cleanName else "${title.cleanName} · ${epName(label)}"
}
