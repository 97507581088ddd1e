/*
 * This exception carries a status, an optional code and a body; accessExpired needs status 403
 * with code access_expired.
 */
package app.valtalin.data

class ApiError(val status: Int, message: String, val code: String? = null, val body: String = "") :
    Exception(message) {
    val accessExpired: Boolean get() = status == 403 && code == "access_expired"
}
