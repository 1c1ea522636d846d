package tv.telromex.tv

import android.app.Notification
import android.app.NotificationManager
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** The page's player in the media session, its notification and PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class MediaControlsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun media(playing: Boolean) = """{"op":"media","title":"Song A","artist":"Singer","playing":$playing}"""
    private val stop = """{"op":"media-stop"}"""

    /** The system runs the start that enterForeground asked for. */
    private fun started() = shadowOf(Robolectric.buildService(PlaybackService::class.java,
        shadowOf(app).nextStartedService).create().startCommand(0, 1).get())

    @Test
    fun playPauseStopAndControls() {
        val page = Page.greeted()
        page.say(media(true))
        val service = started()
        val note = service.lastForegroundNotification
        assertEquals("Song A", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf(note), shown)
        page.say(media(false))
        assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
        assertEquals(1, shown.size)
        page.say(stop)
        assertEquals(emptyList<Notification>(), shown)
        page.say(media(true))
        val again = started()
        assertEquals(1, shown.size)
        page.say(stop)
        assertTrue(again.isStoppedBySelf)
        assertEquals(emptyList<Notification>(), shown)

        // Robolectric has no session service, so the test plays it: a controller's skipToNext
        // reaches the session through its callback stub.
        val session = getField<MediaSession>(getField(page.activity, "media"), "session")
        getField<ISessionCallback>(session, "mCbStub").onNext(app.packageName, 0, 0)
        assertEquals("MediaTrackNext", page.of("media").single().getString("key"))
    }

    @Test
    fun exitsBeforeTheServiceStarts() {
        val page = Page.greeted()
        // Stopped before it ran: it starts, promotes as it must, and removes itself and its notification.
        page.say(media(true))
        page.say(stop)
        val stopped = started()
        assertTrue(stopped.isStoppedBySelf)
        assertEquals(emptyList<Notification>(), shown)
        // Paused before it ran: it ends too, but its notification stays.
        page.say(media(true))
        page.say(media(false))
        val paused = started()
        assertTrue(paused.isStoppedBySelf)
        assertFalse(paused.isLastForegroundNotificationAttached)
        assertEquals(1, shown.size)
    }
}
