/*
 * STAND-IN for the Cast SDK's device classes (play-services-cast), which cannot be linked or run
 * here: only the members that CastSender calls, plus what the stand-in router needs to describe
 * its one stand-in TV.
 */
package com.google.android.gms.cast

import android.os.Bundle

/** Holds the type of the callback that gets a receiver's messages. */
class Cast private constructor() {
    fun interface MessageReceivedCallback {
        fun onMessageReceived(device: CastDevice, namespace: String, message: String)
    }
}

/** A Cast receiver, carried in the extras of its media route. */
class CastDevice(val friendlyName: String, val modelName: String) {
    fun putInBundle(bundle: Bundle) =
        bundle.putBundle(EXTRA, Bundle().apply { putString("name", friendlyName); putString("model", modelName) })

    companion object {
        private const val EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE"

        @JvmStatic
        fun getFromBundle(extras: Bundle?): CastDevice? =
            extras?.getBundle(EXTRA)?.let { CastDevice(it.getString("name").orEmpty(), it.getString("model").orEmpty()) }
    }
}

/** Names the media route category of a receiver application. */
object CastMediaControlIntent {
    @JvmStatic
    fun categoryForCast(applicationId: String): String = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}
