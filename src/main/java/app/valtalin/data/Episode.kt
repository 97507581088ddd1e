/*
 * Serializable episode entry whose episode number and duration default to zero when absent.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val label: String,
    val episode: Int = 0,
    val address: String,
    val duration: Int = 0
) {
    /** nº da temporada, lido do rótulo "S01-E03 …" (0 quando o rótulo não traz) */
    val season: Int get() = Regex("""^\s*S(\d+)""", RegexOption.IGNORE_CASE).find(label)?.groupValues?.get(1)?.toInt() ?: 0
}
