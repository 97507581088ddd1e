/*
 * Describes one playback request, and display derives its on-screen title.
 */
package app.valtalin.ui

import app.valtalin.data.Episode
import app.valtalin.data.Item
import app.valtalin.data.epName

/** Una solicitud de reproducción: título, dirección, etiqueta de episodio, posición inicial y siguiente episodio */
data class PlayReq(val title: Item, val address: String, val label: String?, val start: Double, val next: Episode? = null) {
    /**
     * A null or blank label shows cleanName alone; otherwise cleanName, " · " and epName(label)
     * are joined.
     */
    val display get() = if (label.isNullOrBlank()) title.cleanName else "${title.cleanName} · ${epName(label)}"
}
