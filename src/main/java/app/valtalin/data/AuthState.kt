/*
 * Serializable snapshot of user, profile and access status; defaults let any missing field decode.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthState(
    val user: User? = null,
    val profile: Profile? = null,
    val access_notice: String? = null,
    val access_expired: Boolean = false,
    val access_until_text: String? = null
)
