/*
 * Serializable list of Profile entries with an active string and a max count.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Profiles(
    val active: String = "",
    val profiles: List<Profile> = emptyList(),
    val max: Int = 5,
)
