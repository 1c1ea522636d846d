package tv.telromex.tv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RatingServer

/** Round trips through the stand-in rendezvous server of stubs/servers, then to the paired phone. */
@RunWith(RobolectricTestRunner::class)
class NetProbeTest {
    private val server = RatingServer(0)

    @After
    fun stopServer() = server.close()

    private fun run(seconds: Int, server: String = "127.0.0.1:${this.server.port()}", room: String = "R1") =
        """{"op":"udp-probe","server":"$server","room":"$room","seconds":$seconds}"""
    private fun Page.states() = of("udp-probe").map { it.getString("state") }

    @Test
    fun probe() {
        val page = Page.greeted()
        page.say(run(5))
        page.until { page.states().isNotEmpty() }
        // The paired phone joins the room.
        val phone = NetProbe(page.activity) {}
        phone.onMessage(run(5))
        page.until { "done" in page.states() }
        phone.stop()
        val states = page.states()
        assertEquals("pairing", states.first())
        assertTrue(states.indexOf("running") > 0)
        assertEquals(listOf("done"), states.filter { it != "pairing" && it != "running" })
        assertEquals("done", states.last())
        val reports = page.of("udp-probe")
        assertTrue(reports.any { it.getJSONObject("server").getJSONArray("got").length() > 0 })
        assertTrue(reports.any { it.getJSONObject("peerPath").getJSONArray("got").length() > 0 })
        assertTrue(reports.last().getString("peer").startsWith("127.0.0.1:"))
    }

    @Test
    fun rules() {
        val page = Page.greeted()
        page.say(run(5, server = "127.0.0.1"))
        page.say(run(5, room = "R 1"))
        assertEquals(listOf("error", "error"), page.states())
        // A stop ends the run early with its final report; a start while that run still drains
        // gets its whole measurement.
        page.say(run(60))
        page.until { page.states().size > 2 }
        page.say("""{"op":"udp-probe-stop"}""")
        Thread.sleep(100) // the stopped run's loop ends; its last second of pongs is still to come
        page.say(run(5))
        page.until { page.states().count { it == "done" } == 2 }
        val done = page.of("udp-probe").filter { it.getString("state") == "done" }
        assertTrue(done[0].getLong("elapsedMs") < 10_000)
        assertTrue(done[1].getLong("elapsedMs") >= 5_000)
    }
}
