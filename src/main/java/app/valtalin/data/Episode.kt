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
)
