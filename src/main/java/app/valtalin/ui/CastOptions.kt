/*
 * Supplies the Google Cast framework with its options: a fixed receiver application ID and no
 * extra session providers.
 */
package app.valtalin.ui

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.CastOptions as FrameworkCastOptions

/** Opções do Google Cast: ID do aplicativo receptor. */
class CastOptions : OptionsProvider {
    override fun getCastOptions(context: Context): FrameworkCastOptions =
        FrameworkCastOptions.Builder().setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build()
    /**
     * Null adds no session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
}
