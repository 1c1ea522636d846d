/*
 * Runs karaoke playback as a foreground service whose state lives in companion fields shared by
 * the static entry points and the live instance. enterForeground records the notification and
 * either promotes the running instance at once or starts the service, whose onStartCommand later
 * promotes with that pending notification. If leaveForeground or stop runs before the start
 * executes, they only clear wanted, and onStartCommand retires itself after promoting. The running
 * field must be set before either exit can act on the instance.
 */
package tv.telromex.tv

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that keeps karaoke playback running, shown with a
 * `mediaPlayback` notification.
 *
 * Activate with [enterForeground], detach the notification and end the
 * service with [leaveForeground], and end the service removing its
 * notification with [stop].
 */
class PlaybackService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing clears pending, so any later start promotes with the last notification given to
        // enterForeground.
        val n = pending
        if (n == null) {
            // No pending notification to promote with.
            stopSelf()
            return START_NOT_STICKY
        }
        // Set before retiring, because leaveForeground and stop return early while running is
        // null.
        running = this
        // Promotes even when no longer wanted: a service launched with startForegroundService must
        // call startForeground. Example: enterForeground, then stop before this runs, leaves
        // wanted and kept false, so it promotes and then stop removes the notification.
        promote(n)
        if (!wanted) {
            if (kept) leaveForeground() else stop()
        }
        return START_NOT_STICKY
    }

    private fun promote(n: Notification) {
        // From API 29 the foreground service type is passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        // Lets leaveForeground skip stopForeground when the instance was never promoted.
        foreground = true
    }

    override fun onDestroy() {
        // Identity check keeps a destroyed instance from clearing a newer registered one.
        if (running === this) running = null
        foreground = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Every promotion reuses this id, so a repeat promotion replaces the shown notification.
         */
        private const val NOTIFICATION_ID = 7

        /** Notification for the next [onStartCommand]. */
        private var pending: Notification? = null

        /** The live instance, once the system has started it. */
        private var running: PlaybackService? = null

        /** Whether the running service is currently in the foreground. */
        private var foreground = false

        /**
         * Whether the service should be foreground right now: set by
         * [enterForeground], cleared by [leaveForeground] and [stop] so an
         * in-flight start retires itself after promoting.
         */
        private var wanted = false

        /**
         * Decides how an in-flight start retires itself when no longer
         * [wanted]: via [leaveForeground] if set, via [stop] otherwise.
         */
        private var kept = true

        /**
         * Promotes the service to foreground immediately, starting it first
         * if needed. Returns false if the system refuses. Calling it again
         * while the service is foreground simply swaps in the new
         * notification; during a start that has not executed yet it swaps the
         * pending one instead.
         */
        fun enterForeground(context: Context, n: Notification): Boolean {
            pending = n
            wanted = true
            // Reset so an earlier stop does not make this start remove its notification on
            // retirement.
            kept = true
            // Starting a foreground service may be refused by the platform;
            // refusing must not take the player down.
            return runCatching {
                val service = running
                // A live instance is promoted directly, while a new start promotes later with
                // pending.
                if (service != null) service.promote(n) else {
                    val intent = Intent(context, PlaybackService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                }
                true
            }.onFailure { Log.w("TelromexTV", "playback service: $it") }.getOrDefault(false)
        }

        /**
         * Leaves the foreground, detaching the notification instead of
         * removing it, and stops the service.
         */
        fun leaveForeground() {
            wanted = false
            // Before the start executes, clearing wanted is all that happens here.
            val service = running ?: return
            if (foreground) {
                // Detaching leaves the notification visible after the service ends.
                service.stopForeground(STOP_FOREGROUND_DETACH)
                foreground = false
            }
            service.stopSelf()
            // Cleared so the next enterForeground starts a fresh service.
            running = null
        }

        /**
         * Ends the service outright, removing its notification; a start that
         * has not executed yet stops itself the same way.
         */
        fun stop() {
            wanted = false
            kept = false
            val service = running ?: return
            // Called without checking foreground, which also removes the notification.
            service.stopForeground(true)
            foreground = false
            service.stopSelf()
            running = null
        }
    }
}
