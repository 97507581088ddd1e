/*
 * Serializable reply of a sign-in (password or device code): the session token and, when the
 * server sends it, the user.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val token: String,
    val user: User? = null,
)
