/*
 * Drives the cast ops through the page bridge and checks each reply in order. Hello reports
 * availability and no session, a scan lists one device, starting on its id opens a fresh named
 * session, and a sent message comes back as cast-msg. Stop clears the session, and starting an
 * unknown id reports the exception's class name.
 */
package tv.telromex.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Casting through the framework (here its stand-in of stubs/cast). */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    @Test
    fun cast() {
        val page = Page.greeted()
        // Returns only what the page got after these ops by dropping the messages counted before
        // them, so earlier replies never reach an assertion.
        fun replies(vararg ops: String): List<String> {
            val before = page.got.size
            ops.forEach(page::say)
            return page.got.drop(before)
        }
        assertEquals(listOf("""{"t":"cast","available":true}""", """{"t":"cast-session","name":null,"fresh":false}"""),
            replies("""{"op":"cast-hello"}"""))
        val tv = """{"t":"cast-devices","devices":[{"id":"stand-in-tv","name":"Stand-in TV","model":"Stand-in receiver"}]}"""
        // A scan may report more than once; only its last report must list the device.
        assertEquals(tv, replies("""{"op":"cast-scan","on":true}""").last())
        assertEquals(listOf("""{"t":"cast-session","name":"Stand-in TV","fresh":true}"""),
            replies("""{"op":"cast-start","id":"stand-in-tv"}"""))
        assertEquals(listOf("""{"t":"cast-msg","message":{"x":1}}"""),
            replies("""{"op":"cast-send","message":{"x":1}}"""))
        assertEquals(listOf("""{"t":"cast-session","name":null,"fresh":false}"""), replies("""{"op":"cast-stop"}"""))
        assertEquals(listOf("""{"t":"cast-error","error":"IllegalStateException"}"""),
            replies("""{"op":"cast-start","id":"gone"}"""))
    }
}
