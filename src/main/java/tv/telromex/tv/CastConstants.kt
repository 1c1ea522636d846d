/*
 * Holds the receiver application id and message namespace shared by the Cast classes.
 */
package tv.telromex.tv

// Receiver app and message namespace used by the Cast sender.
const val CAST_APP_ID = "YOUR_CAST_APP_ID"
const val CAST_NAMESPACE = "urn:x-cast:tv.telromex"
