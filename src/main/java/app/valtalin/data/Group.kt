/*
 * Serializable named group paired with a count, encoded and decoded through kotlinx.serialization.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Group(val name: String, val count: Int)
