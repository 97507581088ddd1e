/*
 * This is a serializable release record whose field names are the encoded keys; notes, size and
 * sha256 get defaults when absent.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val version_code: Int,
    val version_name: String,
    val notes: String? = null,
    val size: Long = 0,
    val sha256: String? = null,
    val url: String,
)
