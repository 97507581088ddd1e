/*
 * Serializable start of a device-code sign-in: codes, verification URL, expiry and polling
 * interval.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStart(
    val device_code: String,
    val user_code: String,
    val verification_url: String,
    val expires_in: Int,
    val interval: Int
)
