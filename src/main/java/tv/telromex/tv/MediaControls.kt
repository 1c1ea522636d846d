/*
 * Shows what the page plays in a media session and its media-style notification, and keeps
 * PlaybackService in the foreground while the page plays. onMessage reads "media" and
 * "media-stop"; every other op belongs to another helper and is ignored. The session's transport
 * controls reach the page under the key names that MainActivity uses for hardware media keys.
 */
package tv.telromex.tv

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import org.json.JSONObject

/** The system's media controls for the page's player. */
class MediaControls(private val activity: Activity, private val send: (String) -> Unit) {

    private val session = MediaSession(activity, "TelromexTV").apply {
        setCallback(object : MediaSession.Callback() {
            override fun onPlay() = key("MediaPlayPause")
            override fun onPause() = key("MediaPlayPause")
            override fun onSkipToNext() = key("MediaTrackNext")
            override fun onSkipToPrevious() = key("MediaTrackPrevious")
        })
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW))
        }
    }

    private fun key(name: String) = send(JSONObject().put("t", "media").put("key", name).toString())

    fun onMessage(text: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("op")) {
            "media" -> show(msg.optString("title"), msg.optString("artist"), msg.optBoolean("playing"))
            "media-stop" -> {
                PlaybackService.stop()
                // A paused notification was detached from the service, so stop() alone leaves it.
                activity.getSystemService(NotificationManager::class.java).cancelAll()
                session.isActive = false
            }
        }
    }

    private fun show(title: String, artist: String, playing: Boolean) {
        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
        session.setPlaybackState(PlaybackState.Builder().setActions(ACTIONS)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (playing) 1f else 0f).build())
        session.isActive = true
        if (playing) PlaybackService.enterForeground(activity, notification(title, artist))
        else PlaybackService.leaveForeground()
    }

    private fun notification(title: String, artist: String): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(activity, CHANNEL)
                      else @Suppress("DEPRECATION") Notification.Builder(activity)
        return builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(artist)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .build()
    }

    fun release() {
        PlaybackService.stop()
        session.release()
    }

    private companion object {
        const val CHANNEL = "playback"
        const val ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS
    }
}
