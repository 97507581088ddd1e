/*
 * Serializable pairing of a season number with its list of Episode entries.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val season: Int,
    val episodes: List<Episode>
)
