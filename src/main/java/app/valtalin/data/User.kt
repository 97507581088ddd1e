/*
 * Serializable user record; role becomes "user" when the JSON leaves it out.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class User(val username: String, val role: String = "user")
