/*
 * Serializable page of VOD results whose fields all have defaults, so absent keys decode as zero
 * or empty lists.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class VodPage(
    val total: Int = 0,
    val matched: Int = 0,
    val offset: Int = 0,
    val groups: List<Group> = emptyList(),
    val items: List<Item> = emptyList(),
)
