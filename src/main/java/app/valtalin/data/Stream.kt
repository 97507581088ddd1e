/*
 * Serializable reply of /api/play: the stream address as the provider publishes it and the same
 * stream through the ValtaLin server; either may be empty.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Stream(
    val media_url: String = "",
    val local_url: String = "",
)
