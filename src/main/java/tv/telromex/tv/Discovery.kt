/*
 * Answers a phone's "discover" request by looking for cast targets on the local network and
 * streaming what it finds back through `send`. `onMessage` checks the request, filters the
 * requested names and starts one background thread that runs `scan`. `scan` starts mDNS browsing,
 * runs an SSDP search, then probes each SSDP answer over DIAL, and waits out the rest of the scan
 * budget. The scan thread and NSD callbacks share one `devices` list, guarded by its own lock.
 * Each `report` sends a full snapshot of that list, ending with one `done:true` message.
 */
package tv.telromex.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the things a phone should be able to cast to, and reports them over the control channel.
 *
 * The wire contract is small:
 *   phone -> TV: {"op":"discover","apps":["YouTube"],"services":["_googlecast._tcp"]}
 *   TV -> phone: {"t":"devices","devices":[...],"done":false}, then once more with done:true.
 *
 * A device from DIAL carries its `appsUrl`, the state of each asked-for app, and whatever else the
 * device described about itself. A device from mDNS carries the full TXT record and its host and port.
 *
 * Everything is best-effort. A device that answers nothing is simply not reported.
 */
class Discovery(private val context: Context, private val send: (String) -> Unit) {

    private companion object {
        private const val TAG = "Discovery"
        // Settings may point the search at this machine; by default it goes to SSDP's own group.
        private val SSDP_GROUP get() = System.getProperty("telromex.ssdp.group") ?: "239.255.255.250"
        private val SSDP_PORT get() = Integer.getInteger("telromex.ssdp.port", 1900)
        private const val DIAL_ST = "urn:dial-multiscreen-org:service:dial:1"

        /**
         * Offsets in milliseconds from the start of the SSDP window at which each M-SEARCH is
         * sent, so three searches go out.
         */
        private val SEARCH_AT = longArrayOf(0, 400, 1200)   // multicast is lossy
        /**
         * SSDP_MS is the SSDP listening window, SCAN_MS the whole scan including mDNS, and HTTP_MS
         * both the connect and the read timeout of each HTTP request.
         */
        private const val SSDP_MS = 3500L
        private const val SCAN_MS = 5000L
        private const val HTTP_MS = 2500

        /** Upper bound on one HTTP reply. */
        private const val HTTP_MAX = 256 * 1024

        private const val CR: Byte = 13
        private const val LF: Byte = 10

        /**
         * Requested names become URL path segments and NSD service types, so only 1 to 64 letters,
         * digits, dots, underscores or hyphens pass. For example "_googlecast._tcp" passes and
         * "You Tube" is dropped.
         */
        private val NAME = Regex("[A-Za-z0-9._-]{1,64}")
    }

    /** One scan at a time: a repeat request while scanning is ignored. */
    @Volatile
    private var scanning = false
    /**
     * Written by the scan thread and by NSD callback threads, so every access goes through
     * synchronized(devices).
     */
    private val devices = ArrayList<JSONObject>()

    /**
     * Ignores text that is not JSON, any other op, and any discover that arrives during a scan. A
     * default list is used only when the key is missing or is not an array. An empty array, or one
     * that filtering empties, gives an empty list, so nothing is probed for it.
     */
    fun onMessage(text: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (msg.optString("op") != "discover" || scanning) return
        scanning = true

        // Names and service types arrive over the control channel; only plain labels are used.
        val apps = (msg.optJSONArray("apps").strings() ?: listOf("YouTube")).filter { NAME.matches(it) }
        val services = (msg.optJSONArray("services").strings() ?: listOf("_googlecast._tcp")).filter { NAME.matches(it) }
        // Cleared before the thread starts, so each scan reports only its own finds.
        synchronized(devices) { devices.clear() }

        // The scan blocks for about SCAN_MS, so it runs off the caller's thread. Any exception
        // becomes a final report with an error, and the flag is reset either way so the next
        // request is accepted.
        thread(name = "discovery") {
            try {
                scan(apps, services)
            } catch (e: Exception) {
                report(done = true, error = "$e")
            } finally {
                scanning = false
            }
        }
    }

    /**
     * optString turns elements that are not strings into text, so a number 5 becomes "5", which
     * then passes NAME.
     */
    private fun JSONArray?.strings(): List<String>? =
        this?.let { (0 until it.length()).map { i -> it.optString(i) } }

    private fun scan(apps: List<String>, services: List<String>) {
        val net = lan()
        // Without a Wi-Fi or Ethernet network, only one final report is sent and mDNS is never
        // started.
        if (net == null) { report(done = true, error = "not on Wi-Fi or Ethernet"); return }
        val started = SystemClock.elapsedRealtime()

        // mDNS streams as it goes: resolutions are reported when they finish, not when SSDP does.
        val mdns = Mdns(services)
        // mDNS was started before SSDP so both run at once. The finally block stops the discovery
        // listeners even if SSDP or DIAL throws.
        try {
            // SSDP is a burst of searches followed by whatever answers before we stop listening.
            for ((location, server) in ssdp(net))
                // DIAL probes run one after another, only after the SSDP window closes. Each probe
                // adds one device, and a partial report then sends the whole list so far.
                add(dial(net, location, server, apps))
                    .also { report(done = false) }

            // Keep listening for mDNS until the whole scan budget is spent.
            val left = SCAN_MS - (SystemClock.elapsedRealtime() - started)
            // For example, SSDP takes 3500 ms and the DIAL probes take 1000 ms, so left = 500 and
            // the thread sleeps 500 ms. If the probes overrun the budget, there is no sleep.
            if (left > 0) Thread.sleep(left)
        } finally {
            mdns.stop()
        }
        // Sent after stop(), so a resolution that finishes later is dropped rather than added.
        report(done = true)
    }

    // ── mDNS ────────────────────────────────────────────────────────────────────────────────────

    /** Resolves found services one at a time. */
    private inner class Mdns(types: List<String>) {
        private val nsd = context.getSystemService(NsdManager::class.java)
        private val listeners = ArrayList<NsdManager.DiscoveryListener>()
        /**
         * Found services wait here. This lock also guards `busy`, so only one resolveService call
         * is in flight at any time.
         */
        private val pending = ArrayDeque<Pair<String, NsdServiceInfo>>()
        private var busy = false

        /**
         * Read from NSD callback threads and set from the scan thread.
         */
        @Volatile
        var closed = false

        init {
            for (type in types) {
                // One listener per requested type. Each found service is queued with that
                // requested type rather than the type reported in the service info.
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onServiceFound(info: NsdServiceInfo) {
                        synchronized(pending) { pending.addLast(type to info) }
                        next()
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        Log.w(TAG, "mdns $serviceType: start failed $errorCode")
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                }
                // A listener is kept only when discoverServices did not throw, so stop() only
                // stops listeners that were registered.
                runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                    .onSuccess { listeners.add(listener) }
                    .onFailure { Log.w(TAG, "mdns $type: $it") }
            }
        }

        private fun next() {
            val (type, info) = synchronized(pending) {
                // The return leaves next() entirely, which happens when a resolve is already
                // running, the scan is closed or the queue is empty.
                if (busy || closed || pending.isEmpty()) return
                busy = true
                pending.removeFirst()
            }
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    // Once stop() has run, a resolution still finishes the chain but its device is
                    // not added.
                    if (!closed) add(device(type, resolved)).also { report(done = false) }
                    done()
                }
                override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) = done()

                // Frees the resolver and moves on to the next queued service.
                fun done() {
                    // `busy` is cleared under the lock before next() takes the following item, so
                    // the queue drains one service at a time until it is empty or closed.
                    synchronized(pending) { busy = false }
                    next()
                }
            })
        }

        /**
         * TXT values are decoded as UTF-8, and a key without a value becomes "". The name comes
         * from the "fn" key, falling back to the service name. "md" and "id" are copied only when
         * they are not empty, and the host is "" when unresolved.
         */
        private fun device(type: String, info: NsdServiceInfo) = JSONObject().apply {
            val txt = JSONObject()
            info.attributes.forEach { (k, v) -> txt.put(k, v?.toString(Charsets.UTF_8) ?: "") }
            put("via", "mdns"); put("service", type)
            put("host", info.host?.hostAddress ?: ""); put("port", info.port)
            put("name", txt.optString("fn").ifEmpty { info.serviceName })
            put("txt", txt)
            txt.optString("md").takeIf { it.isNotEmpty() }?.let { put("model", it) }
            txt.optString("id").takeIf { it.isNotEmpty() }?.let { put("id", it) }
        }

        fun stop() {
            // Set first, so that services found afterwards are still queued but never resolved.
            closed = true
            for (listener in listeners) runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    private fun lan(): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Takes the first network with a Wi-Fi or Ethernet transport, which need not be the
        // default network.
        return cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.run {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } == true
        }
    }

    /**
     * Returns ArrayList.add's result. Callers only use it to chain a report.
     */
    private fun add(device: JSONObject): Boolean = synchronized(devices) { devices.add(device) }

    private fun report(done: Boolean, error: String? = null) {
        // The list is copied under the lock and serialised outside it.
        val all = synchronized(devices) { JSONArray(devices.toList()) }
        val msg = JSONObject().put("t", "devices").put("devices", all).put("done", done)
        if (error != null) msg.put("error", error)
        if (done) Log.i(TAG, msg.toString())
        send(msg.toString())
    }

    // ── SSDP ────────────────────────────────────────────────────────────────────────────────────

    /** Returns location -> server for every target the network answered for. */
    private fun ssdp(net: Network): Map<String, String> {
        // Insertion order is kept, so DIAL probes run in the order locations first answered.
        val found = LinkedHashMap<String, String>()
        DatagramSocket().use { socket ->
            net.bindSocket(socket)
            // The short receive timeout wakes the loop to check the clock. For example, at about t
            // = 410 ms the second search goes out.
            socket.soTimeout = 200

            val group = InetAddress.getByName(SSDP_GROUP)
            val msearch = ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $SSDP_GROUP:$SSDP_PORT\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: $DIAL_ST\r\n\r\n").toByteArray()

            val start = SystemClock.elapsedRealtime()
            var sent = 0
            val buf = ByteArray(4096)
            while (true) {
                val t = SystemClock.elapsedRealtime() - start
                if (t >= SSDP_MS) break
                // At most one search goes out per pass. A pass can block for up to 200 ms in
                // receive, so a search can go out up to that much after its offset.
                if (sent < SEARCH_AT.size && t >= SEARCH_AT[sent]) {
                    socket.send(DatagramPacket(msearch, msearch.size, group, SSDP_PORT)); sent++
                }
                val pkt = DatagramPacket(buf, buf.size)
                try { socket.receive(pkt) } catch (_: SocketTimeoutException) { continue }

                // ISO-8859-1 maps every byte to one character, so header parsing never fails on
                // decoding. Answers longer than the 4096-byte buffer are cut off, and any
                // responder's answer is accepted whatever its ST.
                val h = headers(String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1))
                val location = h["location"] ?: continue
                if (location in found) continue
                // Keyed by the location; the first answer for it wins.
                found[location] = h["server"].orEmpty()
            }
        }
        return found
    }

    // ── DIAL ────────────────────────────────────────────────────────────────────────────────────

    private fun dial(net: Network, location: String, server: String, apps: List<String>) = JSONObject().apply {
        // Always returns an object, so a failed probe is still reported, with an "error" field.
        put("via", "dial"); put("location", location); put("server", server)
        val url = runCatching { URL(location) }.getOrNull() ?: run { put("error", "bad location"); return@apply }
        put("host", url.host)

        // The description request's response headers, with lowercased names, are where the
        // application URL is read from.
        val root = get(net, url) ?: run { put("error", "no description"); return@apply }
        tag(root.body, "friendlyName")?.let { put("name", it) }
        tag(root.body, "manufacturer")?.let { put("manufacturer", it) }
        tag(root.body, "modelName")?.let { put("model", it) }
        tag(root.body, "UDN")?.let { put("id", it) }

        // No application-url, no DIAL: the device is reported with its description only.
        val appsUrl = root.headers["application-url"] ?: return@apply

        put("appsUrl", appsUrl)
        put("apps", JSONObject().apply {
            for (app in apps) {
                val probe = runCatching { URL("${appsUrl.trimEnd('/')}/$app") }.getOrNull() ?: continue
                val reply = get(net, probe)
                if (reply?.status == 200) put(app, tag(reply.body, "state").orEmpty())
            }
        })
    }

    // ── minimal HTTP/1.1 ────────────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val headers: Map<String, String>, val body: String)

    /** Over the network the socket is bound to, never through whatever default route is up. */
    private fun get(net: Network, url: URL): Reply? = runCatching {
        // A URL without an explicit port is connected on port 80.
        val port = if (url.port > 0) url.port else 80
        // Sockets come from the network's own factory, which binds them to it.
        net.socketFactory.createSocket().use { s ->
            s.connect(InetSocketAddress(url.host, port), HTTP_MS)
            s.soTimeout = HTTP_MS
            // url.file keeps any query string, and an empty file becomes "/".
            val path = url.file.ifEmpty { "/" }
            s.getOutputStream().write(
                ("GET $path HTTP/1.1\r\n" +
                    "Host: ${url.host}:$port\r\n" +
                    "Accept: */*\r\n" +
                    "Connection: close\r\n\r\n").toByteArray())

            val input = s.getInputStream()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var headEnd = -1
            var length = -1
            // Reading stops at EOF, at a read timeout, when the Content-Length body is complete,
            // or once the buffer reaches HTTP_MAX. The last read can carry it past that limit by
            // up to one buffer.
            while (out.size() < HTTP_MAX) {
                // A read timeout counts as end of stream, so whatever has arrived is used.
                val n = try { input.read(buf) } catch (_: SocketTimeoutException) { -1 }
                if (n < 0) break
                out.write(buf, 0, n)

                if (headEnd < 0) {
                    val raw = out.toByteArray()
                    // The whole buffer is searched again after each read until the blank line
                    // ending the headers appears.
                    headEnd = String(raw, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
                    if (headEnd >= 0) {
                        length = headers(String(raw, 0, headEnd, Charsets.ISO_8859_1))["content-length"]
                            ?.toIntOrNull() ?: -1
                    }
                }
                // Stop as soon as the body has all arrived, rather than waiting for the peer to close
                // or for the read timeout.
                if (headEnd >= 0 && length >= 0 && out.size() >= headEnd + 4 + length) break
            }
            // A reply without a complete header block is treated as no reply.
            if (headEnd < 0) return null

            val raw = out.toByteArray()
            val head = String(raw, 0, headEnd, Charsets.ISO_8859_1)
            // The status is the second token of the status line, so "HTTP/1.1 200 OK" gives 200,
            // and a malformed line gives null.
            val status = head.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: return null
            val headers = headers(head)
            val body = raw.copyOfRange(headEnd + 4, raw.size)
            // A chunked body is decoded. Any other body is used as read, which may be cut off at
            // the size limit.
            val entity = if (headers["transfer-encoding"]?.contains("chunked", true) == true) unchunk(body)
                         else body
            Reply(status, headers, String(entity, Charsets.UTF_8))
        }
    }.getOrNull()

    /**
     * For example, "5\r\nhello\r\n0\r\n\r\n" gives "hello". Decoding stops at a zero-size chunk,
     * at a size line that is not hex, or at a chunk that runs past the data, which is then
     * dropped.
     */
    private fun unchunk(body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < body.size) {
            var crlf = i
            // If no CRLF is found, crlf stops at the last byte and the size line runs to it.
            while (crlf + 1 < body.size && !(body[crlf] == CR && body[crlf + 1] == LF)) crlf++
            val size = String(body, i, crlf - i, Charsets.ISO_8859_1)
                .substringBefore(';').trim().toIntOrNull(16) ?: break
            i = crlf + 2
            if (size == 0 || i + size > body.size) break
            out.write(body, i, size)
            i += size + 2
        }
        return out.toByteArray()
    }

    /**
     * The first line, which is the request or status line, is dropped. Names are lowercased and
     * values trimmed. A line with no colon, or one starting with a colon, is skipped, and with
     * duplicate names the last one wins.
     */
    private fun headers(head: String): Map<String, String> =
        head.split("\r\n", "\n").drop(1).mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
        }.toMap()

    /**
     * The first matching tag and nothing more. A DIAL description is flat and regular; this is not an
     * XML parser and should not grow into one.
     */
    private fun tag(xml: String, name: String): String? {
        // The name is placed into the pattern as is, so callers pass plain tag names. Attributes
        // are allowed, but only text content matches, so a tag holding child elements returns
        // null.
        val match = Regex("<$name(?:\\s[^>]*)?>([^<]*)</$name>").find(xml) ?: return null
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return match.groupValues[1].trim()
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")
    }
}
