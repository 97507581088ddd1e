/*
 * Serializable avatar record where only id is required; name and png default to empty.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Avatar(
    val id: String,
    val name: String = "",
    val png: String = ""
)
