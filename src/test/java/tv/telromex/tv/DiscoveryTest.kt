/*
 * Runs discovery against a local DIAL server over SSDP, and plays the mDNS side through the NSD
 * shadow. dialTv aims the SSDP search at the server through system properties. The test calls the
 * registered discovery and resolve listeners by hand, in the order browse, found, resolve. Results
 * reach the page as several "devices" reports, and the last one is marked done.
 */
package tv.telromex.tv

import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DialTv

/** SSDP and DIAL against the stand-in TV of stubs/servers, mDNS played through the NSD shadow. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * Closed after each test; stays null until dialTv runs.
     */
    private var tv: DialTv? = null

    /** Starts a DIAL TV with [apps] and points Discovery's SSDP search at it. */
    private fun dialTv(vararg apps: Pair<String, String>) {
        tv = DialTv(0, mapOf(*apps))
        // These system properties send the SSDP search to the server's own port on loopback.
        System.setProperty("telromex.ssdp.group", "127.0.0.1")
        System.setProperty("telromex.ssdp.port", tv!!.ssdpPort().toString())
    }

    @After
    fun stopTv() { tv?.close() }

    private fun Page.reports() = of("devices")
    /**
     * Runs the main looper until any report has done=true, then returns the last report as the
     * whole result.
     */
    private fun Page.final(): JSONObject { until { reports().any { it.getBoolean("done") } }; return reports().last() }
    /**
     * The Robolectric shadow of the activity's NsdManager, whose registered listeners stand in for
     * the network.
     */
    private val Page.nsd get() = shadowOf(activity.getSystemService(NsdManager::class.java))
    /**
     * orEmpty turns a type that was never browsed into an empty list, so a count of zero can be
     * asserted.
     */
    private fun Page.browsing(type: String) = nsd.getDiscoveryListeners(type).orEmpty()

    @Test
    fun discover() {
        dialTv("YouTube" to "running")
        val page = Page.greeted()
        page.say("""{"op":"discover","apps":["YouTube","Netflix"],"services":["_googlecast._tcp"]}""")
        // The browse may be registered only after say returns, so wait for its listener before
        // reporting a found service.
        page.until { page.browsing("_googlecast._tcp").isNotEmpty() }
        val found = NsdServiceInfo().apply { serviceName = "Chromecast-1"; serviceType = "_googlecast._tcp." }
        page.browsing("_googlecast._tcp").single().onServiceFound(found)
        // Resolving starts only after onServiceFound, so wait for its resolve listener, then
        // answer with a host, a port and two TXT attributes.
        page.until { page.nsd.getResolveListeners(found).orEmpty().isNotEmpty() }
        page.nsd.getResolveListeners(found).orEmpty().single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Chromecast-1"; host = InetAddress.getByName("127.0.0.2"); port = 8009
            setAttribute("fn", "Kitchen"); setAttribute("md", "Chromecast")
        })
        val done = page.final()
        // Only the final report has done=true, and at least three reports arrive in all.
        assertTrue(page.reports().dropLast(1).all { !it.getBoolean("done") } && page.reports().size >= 3)
        val devices = done.getJSONArray("devices").let { all -> (0 until all.length()).map(all::getJSONObject) }
        val dial = devices.single { it.getString("via") == "dial" }
        assertEquals("Stand-in TV", dial.getString("name"))
        assertEquals("DIAL TV", dial.getString("model"))
        assertTrue(dial.getString("appsUrl").endsWith("/apps/"))
        // Only the app that the server lists appears in apps; the second requested name, unknown
        // to the server, is left out.
        assertEquals("""{"YouTube":"running"}""", dial.getJSONObject("apps").toString())
        val mdns = devices.single { it.getString("via") == "mdns" }
        assertEquals("Kitchen", mdns.getString("name"))
        assertEquals("""{"fn":"Kitchen","md":"Chromecast"}""", mdns.getJSONObject("txt").toString())
        // The host and port come from the resolved info, not from the found one.
        assertEquals("127.0.0.2:8009", mdns.getString("host") + ":" + mdns.getInt("port"))
    }

    @Test
    fun rules() {
        // Names that are not plain labels are neither probed over DIAL nor browsed over mDNS.
        dialTv("You+Tube" to "running")
        val page = Page.greeted()
        page.say("""{"op":"discover","apps":["You+Tube"],"services":["_bad type._tcp"]}""")
        val dial = page.final().getJSONArray("devices").getJSONObject(0)
        assertEquals("{}", dial.getJSONObject("apps").toString())
        assertEquals(0, page.browsing("_bad type._tcp").size)
        // Not on Wi-Fi or Ethernet: one final report with an error.
        shadowOf(page.activity.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val before = page.reports().size
        page.say("""{"op":"discover"}""")
        page.until { page.reports().size > before }
        assertEquals(listOf("""{"t":"devices","devices":[],"done":true,"error":"not on Wi-Fi or Ethernet"}"""),
            page.reports().drop(before).map { it.toString() })
    }
}
