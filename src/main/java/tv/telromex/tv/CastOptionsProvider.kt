/*
 * Supplies the Cast framework's options: the receiver application is CAST_APP_ID, and no extra
 * session providers are added.
 */
package tv.telromex.tv

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** Tells the Cast framework which receiver to talk to. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder().setReceiverApplicationId(CAST_APP_ID).build()

    /**
     * Returning null means only the framework's own Cast sessions are used.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
