/*
 * Stand-in for Google Cast's CastMediaControlIntent (play-services-cast is not served here): the
 * media-route category that devices running a given receiver application announce. Only the
 * members the app calls.
 */
package com.google.android.gms.cast

object CastMediaControlIntent {
    /** The receiver every Chromecast has built in. */
    const val DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845"

    @JvmStatic
    fun categoryForCast(applicationId: String): String = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}

/** The device at the other end of a cast session. */
class CastDevice(val friendlyName: String)
