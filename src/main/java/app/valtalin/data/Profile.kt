/*
 * Serializable profile record; id and name are required, and the other fields take their defaults
 * when absent.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    val avatar: String = "",
    val kids: Boolean = false,
    val main: Boolean = false,
)
