/*
 * Serializable renewal link with a required url; the other fields are optional, and expires_in
 * defaults to 0.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class RenewLink(
    val url: String,
    val qr_code: String? = null,
    val plan_label: String? = null,
    val price: String? = null,
    val expires_in: Int = 0,
)
