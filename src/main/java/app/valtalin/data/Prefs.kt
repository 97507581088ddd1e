/*
 * Serializable preference bundle; each list defaults to empty, so absent fields decode as empty.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Prefs(
    val favorites: List<Item> = emptyList(),
    val recents: List<Item> = emptyList(),
    val progress: List<Progress> = emptyList(),
)
